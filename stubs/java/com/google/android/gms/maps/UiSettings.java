// Stand-in for Google Play services' UiSettings (maps API of 2014): the plain map has no controls to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /**
     * These setters ignore their argument here, unlike Google Maps.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
