// Stand-in for android-maps-extensions' PolylineOptions: wraps the gms stand-in options.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class PolylineOptions {

    public final com.google.android.gms.maps.model.PolylineOptions real = new com.google.android.gms.maps.model.PolylineOptions();

    public PolylineOptions add(LatLng point) {
        real.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        real.color(color);
        return this;
    }
}
