// Stand-in for android-maps-extensions' ClusteringSettings: the stand-in map groups nothing, so nothing is kept.
package com.androidmapsextensions;

public class ClusteringSettings {

    /**
     * Every setting is dropped here, unlike the library, which keeps each one.
     */
    public ClusteringSettings enabled(boolean enabled) {
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        return this;
    }
}
