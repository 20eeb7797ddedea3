// Stand-in for Google Play services' Projection (maps API of 2014): Web Mercator arithmetic around the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    /** The world's width in px at zoom 0; the camera target sits at the centre of the map view. */
    static final double WORLD_SIZE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Uses zoom and target only and ignores the camera's tilt and bearing, which the Google Maps
     * projection takes into account.
     */
    public Point toScreenLocation(LatLng location) {
        double scale = WORLD_SIZE * Math.pow(2, mCamera.zoom);
        double x = (x(location.longitude) - x(mCamera.target.longitude)) * scale + mWidth / 2.0;
        double y = (y(location.latitude) - y(mCamera.target.latitude)) * scale + mHeight / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = WORLD_SIZE * Math.pow(2, mCamera.zoom);
        double x = x(mCamera.target.longitude) + (point.x - mWidth / 2.0) / scale;
        double y = y(mCamera.target.latitude) + (point.y - mHeight / 2.0) / scale;
        return new LatLng(latitude(y), longitude(x));
    }

    /** Longitude as a fraction of the world's width (0 at 180 W). */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height (0 at the top). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
