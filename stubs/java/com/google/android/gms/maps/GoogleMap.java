// Stand-in for Google Play services' GoogleMap (maps API of 2014): keeps what it is given; a run reads it back and fires clicks.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MAX_ZOOM = 21f;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
    private boolean mCameraChangePending;
    private boolean mMyLocationEnabled;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mInfoWindowMarker = null;
        mInfoWindowView = null;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * Fixed at 21 here; the real maximum depends on the map type and the place shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight());
    }

    /** Applies the update at once; the camera listener hears of it on the main looper. */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera, mView.getWidth(), mView.getHeight(), MAX_ZOOM);
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraChangePending = false;
                    if (mOnCameraChangeListener != null) {
                        mOnCameraChangeListener.onCameraChange(mCamera);
                    }
                }
            });
        }
    }

    /**
     * Moves at once here, while the real map animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // The duration is ignored and the move is immediate, so the callback only ever gets
        // onFinish and never onCancel, while a real animation takes time and can be cancelled.
        moveCamera(update);
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** What Marker.showInfoWindow does (null closes the window): one window at a time, its view from the adapter. */
    public void showInfoWindow(Marker marker) {
        mInfoWindowMarker = marker;
        mInfoWindowView = null;
        if (marker != null && mInfoWindowAdapter != null) {
            View view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = mInfoWindowAdapter.getInfoContents(marker);
            }
            mInfoWindowView = view;
        }
    }

    // What a run reads back and fires.

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(mPolylines);
    }

    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    /** The view the info window adapter gave for the open window (null without adapter). */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    /** A tap on the map away from markers: closes the info window, then tells the listener. */
    public void clickMap(LatLng point) {
        showInfoWindow(null);
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    /** A tap on a marker: unless the listener takes it, opens its info window and centres on it. */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
        }
    }
}
