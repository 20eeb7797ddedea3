// Replacement for OSMBonusPack's GridMarkerClusterer (osmdroid 4.1 generation): groups markers by cells of the zoom's pixel grid.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GridMarkerClusterer extends Overlay {

    /** Anchor of the cluster markers. */
    public float mAnchorU = Marker.ANCHOR_CENTER;
    public float mAnchorV = Marker.ANCHOR_CENTER;

    protected final ArrayList<Marker> mItems = new ArrayList<Marker>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<StaticCluster>();
    /** Side of a grid cell in pixels. */
    protected int mGridSize = 50;
    /** Zoom level the clusters were made for; -1 when they must be made again. */
    private int mClusteredZoom = -1;

    public GridMarkerClusterer(Context ctx) {
        super(ctx);
    }

    public void add(Marker marker) {
        mItems.add(marker);
        mClusteredZoom = -1;
    }

    public void setGridSize(int gridSize) {
        mGridSize = gridSize;
        mClusteredZoom = -1;
    }

    /**
     * The marker drawn for a cluster of two or more markers; subclasses give it its look.
     */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setInfoWindow(null);
        marker.setAnchor(mAnchorU, mAnchorV);
        marker.setIcon(cluster.getItem(0).getIcon());
        return marker;
    }

    /**
     * Groups the markers by the grid cell their position falls in at the map's zoom; a group sits at
     * the mean position of its markers.
     */
    protected void clusterer(MapView mapView) {
        HashMap<Point, StaticCluster> cells = new HashMap<Point, StaticCluster>();
        mClusters = new ArrayList<StaticCluster>();
        Point p = new Point();
        for (Marker marker : mItems) {
            mapView.getProjection().toMapPixels(marker.getPosition(), p);
            Point cell = new Point((int) Math.floor((double) p.x / mGridSize), (int) Math.floor((double) p.y / mGridSize));
            StaticCluster cluster = cells.get(cell);
            if (cluster == null) {
                cluster = new StaticCluster(marker.getPosition());
                cells.put(cell, cluster);
                mClusters.add(cluster);
            }
            cluster.add(marker);
        }
        for (StaticCluster cluster : mClusters) {
            if (cluster.getSize() == 1) {
                cluster.setMarker(cluster.getItem(0));
            } else {
                double lat = 0, lon = 0;
                for (int i = 0; i < cluster.getSize(); i++) {
                    lat += cluster.getItem(i).getPosition().getLatitude();
                    lon += cluster.getItem(i).getPosition().getLongitude();
                }
                cluster.setPosition(new GeoPoint(lat / cluster.getSize(), lon / cluster.getSize()));
                cluster.setMarker(buildClusterMarker(cluster, mapView));
            }
        }
        mClusteredZoom = mapView.getZoomLevel();
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        if (mapView.getZoomLevel() != mClusteredZoom) {
            clusterer(mapView);
        }
        for (StaticCluster cluster : mClusters) {
            cluster.getMarker().draw(canvas, mapView, false);
        }
    }

    /**
     * A tap goes to the markers as drawn, the topmost first.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (mapView.getZoomLevel() != mClusteredZoom) {
            clusterer(mapView);
        }
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            if (mClusters.get(i).getMarker().onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
