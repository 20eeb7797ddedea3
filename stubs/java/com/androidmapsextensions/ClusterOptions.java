// Stand-in for android-maps-extensions' ClusterOptions: the stand-in map draws no clusters.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {

    /**
     * The icon is dropped here, unlike the library, which keeps it for the cluster marker.
     */
    public ClusterOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
