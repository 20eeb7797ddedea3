// Stand-in for android-maps-extensions' SupportMapFragment: the extended map wraps the stand-in gms map.
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    private GoogleMap mExtendedMap;

    public GoogleMap getExtendedMap() {
        com.google.android.gms.maps.GoogleMap map = getMap();
        if (map == null) {
            return null;
        }
        if (mExtendedMap == null || mExtendedMap.getMap() != map) {
            mExtendedMap = new GoogleMap(map);
        }
        return mExtendedMap;
    }
}
