// Stand-in for android-maps-extensions' MarkerOptions: gms stand-in options plus a cluster group.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

    public final com.google.android.gms.maps.model.MarkerOptions real = new com.google.android.gms.maps.model.MarkerOptions();
    private int mClusterGroup;

    public MarkerOptions position(LatLng position) {
        real.position(position);
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        real.icon(icon);
        return this;
    }

    public MarkerOptions clusterGroup(int clusterGroup) {
        mClusterGroup = clusterGroup;
        return this;
    }

    int getClusterGroup() {
        return mClusterGroup;
    }
}
