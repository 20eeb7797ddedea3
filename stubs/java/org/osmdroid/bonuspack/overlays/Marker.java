// Replacement for OSMBonusPack's Marker (osmdroid 4.1 generation): an icon at a position that reports taps and opens its info window.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    public static final float ANCHOR_CENTER = 0.5f;
    public static final float ANCHOR_BOTTOM = 1.0f;

    protected GeoPoint mPosition;
    protected Drawable mIcon;
    protected float mAnchorU = ANCHOR_CENTER;
    protected float mAnchorV = ANCHOR_CENTER;
    protected Object mRelatedObject;
    protected InfoWindow mInfoWindow;
    protected OnMarkerClickListener mOnMarkerClickListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    /**
     * Starts with no icon and no info window, so it draws nothing and takes no tap until an icon
     * is set; the bonus pack's Marker starts with a default icon and info window.
     */
    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * The point of the icon that sits on the position, as fractions of its width and height.
     */
    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setRelatedObject(Object relatedObject) {
        mRelatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return mRelatedObject;
    }

    /**
     * null leaves the marker without an info window.
     */
    public void setInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * Opens the info window with its bottom centre on the top centre of the icon.
     */
    public void showInfoWindow() {
        if (mInfoWindow == null) {
            return;
        }
        int width = mIcon != null ? mIcon.getIntrinsicWidth() : 0;
        int height = mIcon != null ? mIcon.getIntrinsicHeight() : 0;
        mInfoWindow.open(this, mPosition, (int) ((0.5f - mAnchorU) * width), (int) (-mAnchorV * height));
    }

    /**
     * Icon bounds in the map pixels of the current zoom, the coordinates overlays draw in.
     */
    private Rect iconBounds(MapView mapView) {
        Point p = mapView.getProjection().toMapPixels(mPosition, new Point());
        int width = mIcon.getIntrinsicWidth();
        int height = mIcon.getIntrinsicHeight();
        int left = p.x - (int) (width * mAnchorU);
        int top = p.y - (int) (height * mAnchorV);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null || mPosition == null) {
            return;
        }
        mIcon.setBounds(iconBounds(mapView));
        mIcon.draw(canvas);
    }

    /**
     * A tap on the icon goes to the click listener, or opens the info window when there is none.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (mIcon == null || mPosition == null) {
            return false;
        }
        Rect screen = mapView.getProjection().getIntrinsicScreenRect();
        if (!iconBounds(mapView).contains(screen.left + (int) event.getX(), screen.top + (int) event.getY())) {
            return false;
        }
        if (mOnMarkerClickListener != null) {
            return mOnMarkerClickListener.onMarkerClick(this, mapView);
        }
        showInfoWindow();
        return true;
    }
}
