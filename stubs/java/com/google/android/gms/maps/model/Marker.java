// Stand-in for Google Play services' Marker (maps API of 2014): a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final MarkerOptions mOptions;

    /** Made by {@link GoogleMap#addMarker}. */
    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mOptions = options;
    }

    /**
     * Reads the held options, so later edits show through; Play services' Marker keeps its own
     * copy.
     */
    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            mMap.showInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return mMap.getInfoWindowMarker() == this;
    }
}
