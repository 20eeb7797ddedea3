// Stand-in for android-maps-extensions' Marker: a gms stand-in marker with data and a cluster group; never a cluster.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class Marker {

    final com.google.android.gms.maps.model.Marker real;
    private int mClusterGroup;
    private Object mData;

    Marker(com.google.android.gms.maps.model.Marker real, int clusterGroup) {
        this.real = real;
        mClusterGroup = clusterGroup;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    public int getClusterGroup() {
        return mClusterGroup;
    }

    public void setClusterGroup(int clusterGroup) {
        mClusterGroup = clusterGroup;
    }

    /**
     * Always false in this stub, while in the library a marker that stands for a cluster returns
     * true.
     */
    public boolean isCluster() {
        return false;
    }

    public LatLng getPosition() {
        return real.getPosition();
    }

    public void showInfoWindow() {
        real.showInfoWindow();
    }

    public void hideInfoWindow() {
        real.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return real.isInfoWindowShown();
    }
}
