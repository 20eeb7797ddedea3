// Replacement for OSMBonusPack's StaticCluster (osmdroid 4.1 generation): markers grouped at one position.
package org.osmdroid.bonuspack.clustering;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

public class StaticCluster {

    protected final ArrayList<Marker> mItems = new ArrayList<Marker>();
    protected GeoPoint mCenter;
    protected Marker mMarker;

    public StaticCluster(GeoPoint center) {
        mCenter = center;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    public int getSize() {
        return mItems.size();
    }

    public Marker getItem(int index) {
        return mItems.get(index);
    }

    public GeoPoint getPosition() {
        return mCenter;
    }

    public void setPosition(GeoPoint center) {
        mCenter = center;
    }

    /**
     * The marker drawn for the cluster: its only item, or the one the clusterer built.
     */
    public Marker getMarker() {
        return mMarker;
    }

    public void setMarker(Marker marker) {
        mMarker = marker;
    }
}
