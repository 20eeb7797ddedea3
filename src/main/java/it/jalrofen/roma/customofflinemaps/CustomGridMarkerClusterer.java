/*
 * Draws a custom icon for each marker cluster and makes a click on a cluster zoom in on it. The
 * icon is a filled circle in the category colour, or a default colour, with the cluster's marker
 * count in white at its centre. It is sized in density-independent pixels, so it looks the same
 * size on any screen. The clustering itself comes from the grid clusterer this class extends; only
 * the marker built for each cluster is replaced.
 */
package it.jalrofen.roma.customofflinemaps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import it.jalrofen.roma.R;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class CustomGridMarkerClusterer extends GridMarkerClusterer {
    
    private List<Marker> mRemovedMarkers;
    private Context ctx;
    /**
     * Colour string used for every cluster icon; it is passed to Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse.
     */
    private String categoryColor;
    
    public CustomGridMarkerClusterer(Context ctx, String categoryColor) {
        super(ctx);
        this.ctx = ctx;
        this.categoryColor = categoryColor;
    }
    
    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        // create a 60x60dp image
        final Resources res = ctx.getResources();
        final float scale = res.getDisplayMetrics().density;
        // 60dp converted to pixels; at density 1.5 this gives a 90×90 px bitmap and the circle
        // below gets a 45 px radius.
        final int bitmapDimension = (int) (60 * scale);
        Bitmap bitMap = Bitmap.createBitmap(bitmapDimension, bitmapDimension, Bitmap.Config.ARGB_8888);
        bitMap = bitMap.copy(bitMap.getConfig(), true);
        Canvas canvas = new Canvas(bitMap);
        // Set Circle Background Color and Style
        Paint paint = new Paint();
        // A null or empty colour falls back to the default pin colour resource instead of reaching
        // parseColor.
        if (categoryColor != null && !categoryColor.equals("")) {
            paint.setColor(Color.parseColor(categoryColor));
        } else {
            paint.setColor(res.getColor(R.color.default_pin_color));
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        
        // Draw The Circle on canvas
        canvas.drawCircle(bitmapDimension / 2, bitmapDimension / 2, bitmapDimension / 2, paint);
        
        // Set TextStyle of the number inside cluster
        final int poiNumber = cluster.getSize();
        paint.setColor(Color.WHITE);
        paint.setTextSize((int) (20 * scale));
        
        Rect textBounds = new Rect();
        String text = String.valueOf(poiNumber);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        final float textWidth = paint.measureText(text);
        // Centres the number horizontally using its measured advance width.
        final float textX = (canvas.getWidth() / 2f) - (textWidth / 2);
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline below
        // the middle by half the glyph height; for example, with height 90, ascent -30 and descent
        // 8, the baseline is 45 + 11 = 56.
        final float textY = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        
        
        //Draw Number in Center of the cluster
        canvas.drawText(text, textX, textY, paint);
        
        
        final Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        // With no info window, tapping the cluster only runs the listener below and opens no
        // bubble.
        marker.setInfoWindow(null);
        // The anchor values come from the parent clusterer, so cluster icons sit at the same
        // anchor it uses.
        marker.setAnchor(mAnchorU, mAnchorV);
        marker.setIcon(new BitmapDrawable(res, bitMap));
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // click -> zoom on the cluster
                IMapController mapController = mapView.getController();
                mapController.animateTo(marker.getPosition());
                mapController.setCenter(marker.getPosition());
                int currentZoom = mapView.getZoomLevel();
                // Only when the map is below its maximum zoom does the click zoom in, by two
                // steps.
                if ((currentZoom < mapView.getMaxZoomLevel()) ) {
                    for (int z = 0; z < 2; z++) {
                        mapController.zoomIn();
                    }
                }
                mapView.invalidate();
                // Returning true marks the click as handled.
                return true;
            }
        });
        return marker;
    }
}
