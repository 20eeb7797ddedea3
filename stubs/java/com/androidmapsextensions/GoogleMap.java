// Stand-in for android-maps-extensions' GoogleMap: wraps the stand-in gms map; clustering groups nothing.
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public interface OnMapClickListener extends com.google.android.gms.maps.GoogleMap.OnMapClickListener {
    }

    public interface OnCameraChangeListener extends com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
    }

    public interface CancelableCallback extends com.google.android.gms.maps.GoogleMap.CancelableCallback {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final com.google.android.gms.maps.GoogleMap mMap;
    private final Map<com.google.android.gms.maps.model.Marker, Marker> mMarkers =
            new LinkedHashMap<com.google.android.gms.maps.model.Marker, Marker>();

    GoogleMap(com.google.android.gms.maps.GoogleMap map) {
        mMap = map;
    }

    /** The wrapped gms map. */
    public com.google.android.gms.maps.GoogleMap getMap() {
        return mMap;
    }

    public Marker addMarker(MarkerOptions options) {
        com.google.android.gms.maps.model.Marker real = mMap.addMarker(options.real);
        Marker marker = new Marker(real, options.getClusterGroup());
        mMarkers.put(real, marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return mMap.addPolyline(options.real);
    }

    public void clear() {
        mMap.clear();
        mMarkers.clear();
    }

    /**
     * This stub ignores the settings, so markers are never grouped, unlike
     * android-maps-extensions, which clusters them when the settings enable it.
     */
    public void setClustering(ClusteringSettings settings) {
    }

    public UiSettings getUiSettings() {
        return mMap.getUiSettings();
    }

    public Projection getProjection() {
        return mMap.getProjection();
    }

    public CameraPosition getCameraPosition() {
        return mMap.getCameraPosition();
    }

    public float getMaxZoomLevel() {
        return mMap.getMaxZoomLevel();
    }

    public void moveCamera(CameraUpdate update) {
        mMap.moveCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        mMap.animateCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        mMap.animateCamera(update, durationMs, callback);
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMap.setMyLocationEnabled(enabled);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMap.setOnMapClickListener(listener);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mMap.setOnCameraChangeListener(listener);
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        mMap.setOnMarkerClickListener(listener == null ? null : new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                return listener.onMarkerClick(mMarkers.get(marker));
            }
        });
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        mMap.setOnInfoWindowClickListener(listener == null ? null : new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                listener.onInfoWindowClick(mMarkers.get(marker));
            }
        });
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        mMap.setInfoWindowAdapter(adapter == null ? null : new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                return adapter.getInfoWindow(mMarkers.get(marker));
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                return adapter.getInfoContents(mMarkers.get(marker));
            }
        });
    }

    // What a run reads back and fires (map clicks and the info window through getMap()).

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers.values());
    }

    /**
     * android-maps-extensions' GoogleMap has no such method; this one passes the marker's wrapped
     * gms marker to the wrapped map's clickMarker.
     */
    public void clickMarker(Marker marker) {
        mMap.clickMarker(marker.real);
    }
}
