// Stand-in for Google Play services' CameraUpdate (maps API of 2014): a camera change the stand-in GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    /** A null target or a NaN zoom keeps the camera's own. */
    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    /** Width and height 0: the map view's size. */
    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, Float.NaN, bounds, width, height, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight, float maxZoom) {
        if (mBounds == null) {
            return new CameraPosition(mTarget != null ? mTarget : camera.target,
                    Float.isNaN(mZoom) ? camera.zoom : mZoom, camera.tilt, camera.bearing);
        }
        int width = mWidth;
        int height = mHeight;
        if (width == 0 && height == 0) {
            width = viewWidth;
            height = viewHeight;
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
        }
        double west = Projection.x(mBounds.southwest.longitude);
        double east = Projection.x(mBounds.northeast.longitude);
        double north = Projection.y(mBounds.northeast.latitude);
        double south = Projection.y(mBounds.southwest.latitude);
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        double zoomX = log2((width - 2 * mPadding) / (Projection.WORLD_SIZE * (east - west)));
        double zoomY = log2((height - 2 * mPadding) / (Projection.WORLD_SIZE * (south - north)));
        float zoom = (float) Math.max(0, Math.min(maxZoom, Math.min(zoomX, zoomY)));
        return new CameraPosition(centre, zoom, 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
