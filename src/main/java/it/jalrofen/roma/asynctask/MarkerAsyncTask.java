/*
 * Turns a list of entities into map marker options on a background thread and hands them back to
 * the caller on the main thread through MarkerAsyncTaskCallbacks. doInBackground fills the
 * marker-to-entity map, and onPostExecute then passes that map to the callback. Non-sponsored pin
 * icons are decoded once per category and reused from a cache that lives as long as the task
 * instance. The private helpers are bitmap utilities for borders, drop shadows, rounded frames and
 * alpha masks, built with Canvas and PorterDuff compositing.
 */
package it.jalrofen.roma.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import java.util.HashMap;
import java.util.List;

public class MarkerAsyncTask extends AsyncTask<Void, Void,Void>{

    private Context context;
    /**
     * Result handed to the callback: one entry per entity that passed the coordinate check, keyed
     * by the MarkerOptions built for it.
     */
    private HashMap<MarkerOptions, Entity> hashMap = new HashMap<>();
    /**
     * Icon cache keyed by category id, written and read only for non-sponsored entities, so
     * entities of one category share a single BitmapDescriptor.
     */
    private HashMap<Integer, BitmapDescriptor> bitmapDescriptorHashMap = new HashMap<>();
    private List<Entity> entityList;
    private MarkerAsyncTaskCallbacks markerAsyncTaskCallbacks;

    public interface MarkerAsyncTaskCallbacks {
        /**
         * Runs on the main thread after the background work; the map may be empty if the list was
         * null, every entity was filtered out, or the first entity failed.
         */
        void onMarkerAsyncTaskSuccess(HashMap<MarkerOptions, Entity> markers);
    }

    public MarkerAsyncTask(Context context, List<Entity> entityList, MarkerAsyncTaskCallbacks markerAsyncTaskCallbacks) {
        this.context = context;
        this.markerAsyncTaskCallbacks = markerAsyncTaskCallbacks;
        this.entityList = entityList;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // The whole loop is inside the try, so an exception stops processing at that entity, while
        // markers already built stay in the map and are still delivered.
        try {
            if (entityList != null) {
                for (Entity entity : entityList) {

                    // Entities with a latitude or longitude of zero or below are skipped, so a
                    // missing coordinate stored as 0 never produces a marker.
                    if (entity != null && entity.getLat()>0  && entity.getLng()>0 ) {

                        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(entity.getLat(), entity.getLng()));

                        boolean sponsor = false;
                        // Any positive priority marks the entity as sponsored, which picks the
                        // sponsor pin and bypasses the cache in both directions.
                        if (entity.getPriorita() > 0) {
                            sponsor = true;
                        }
                        BitmapDescriptor bitmapDescriptor = null;
                        if (!sponsor) {
                            // For a category id with no cached entry this yields null and falls
                            // through to decoding; for sponsored entities the lookup is skipped
                            // and the descriptor stays null.
                            bitmapDescriptor = bitmapDescriptorHashMap.get(entity.getCategoryId());
                        }
                        if (bitmapDescriptor == null) {
                            final String marker;
                            if (!sponsor) {
                                marker = Utility.getPinBase64ByCategoryId(context, entity.getCategoryId());
                            } else {
                                marker = Utility.getPinSponsorBase64ByCategoryId(context, entity.getCategoryId());
                            }
                            Bitmap bitmapMarker;
                            // An empty or null Base64 string means no pin is stored for the
                            // category, so the bundled default pin is used instead.
                            if (marker != null && !marker.equals("")) {
                                // The screen density is passed along with the Base64 data, which
                                // lets the decoder size the pin for the display.
                                bitmapMarker = Utility.getBitmapFromBase64(marker, context.getResources().getDisplayMetrics().density);
                            } else {
                                bitmapMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pin);
                            }
                            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmapMarker);

                            // Only the non-sponsored descriptor is stored, so every sponsored
                            // entity decodes its pin again; for example, three plain entities in
                            // category 5 decode once, while three sponsored ones decode three
                            // times.
                            if (!sponsor) {
                                bitmapDescriptorHashMap.put(entity.getCategoryId(), bitmapDescriptor);
                            }
                        }
                        // The icon is set after the position, and the MarkerOptions returned by
                        // icon() is the one stored as the map key.
                        markerOptions = markerOptions.icon(bitmapDescriptor);
                        hashMap.put(markerOptions, entity);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread with the filled map; the callback passed to the constructor must
        // not be null.
        markerAsyncTaskCallbacks.onMarkerAsyncTaskSuccess(hashMap);
    }

    /**
     * Adds a white border i.e. frame outside the border around the given bitmap.
     *
     * @param bmp             the bitmap to add the border to
     * @param borderSizeInDp  the width of the border, expressed in dp
     * @return a mutable bitmap including the original bitmap and a frame around it
     */
    private Bitmap addWhiteBorder(Bitmap bmp, int borderSizeInDp) {
        // Honor the display resolution
        @SuppressWarnings("deprecation") int borderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderSizeInDp,
                context.getResources().getDisplayMetrics());
        // The new bitmap is larger by the border on every side; for example, a 1 dp border at
        // density 2 becomes 2 px, so a 40x50 image gives 44x54.
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2,
                bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.WHITE);
        // The whole canvas is painted white first, so the frame and any transparent pixels of the
        // source show white.
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }

    /**
     * Adds a dropshadow to the given bitmap.
     *
     * @param bmp             the bitmap to add the shadow to
     * @param dstHeight       the height of the destination bitmap
     * @param dstWidth        the width of the destination bitmap
     * @param color           the shadow color to apply e.g. 0xff0000ff for blue shadows
     * @param size            the blur radius in dp; converted but not applied, the blur radius is fixed
     * @param dx              the horizontal shift of the shadow
     * @param dy              the vertical shift of the shadow
     * @return the given bitmap including a shadow on the bottom and right side
     */
    private Bitmap addShadow(Bitmap bmp, int dstHeight, int dstWidth, int color, int /* Dips */ size,
                            int /*Dips*/ dx, int /*Dips*/ dy) {
        // Honor the display resolution
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                context.getResources().getDisplayMetrics());
        // The dp offsets are converted to pixels, and these pixel values drive both the scaling
        // and the shadow shift.
        @SuppressWarnings("deprecation") float xOffDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dx,
                context.getResources().getDisplayMetrics());
        @SuppressWarnings("deprecation") float yOffDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dy,
                context.getResources().getDisplayMetrics());

        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        // The target area is reduced by the offset so the shifted shadow still fits; for example,
        // a 100x100 result with 3 px offsets fits the image into 97x97.
        RectF dst = new RectF(0, 0, dstWidth - xOffDp, dstHeight - yOffDp);
        // CENTER keeps the aspect ratio and centres the image inside the reduced rectangle.
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(xOffDp, yOffDp);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Draws the image's silhouette into the alpha-only mask at its scaled position.
        maskCanvas.drawBitmap(bmp, scaleToFit, paint1);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // With SRC_OUT, the shifted copy keeps only the pixels not covered by the silhouette
        // already in the mask, so the mask holds the offset shadow area without the part under the
        // image.
        maskCanvas.drawBitmap(bmp, dropShadow, paint1);

        EmbossMaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1},
                0.4f, 10, 8.2f);
        // reset clears the SRC_OUT transfer mode before the paint is set up to tint the mask.
        paint1.reset();
        paint1.setAntiAlias(true);
        paint1.setColor(color);
        paint1.setMaskFilter(emboss);
        paint1.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        // The mask is painted in the given colour through the emboss filter, and the scaled image
        // is then drawn over it unshifted, so the shadow shows only to the lower right.
        retCanvas.drawBitmap(mask, 0, 0, paint1);
        retCanvas.drawBitmap(bmp, scaleToFit, null);

        // The mask is only needed during composition, so its pixel memory is released before
        // returning.
        mask.recycle();
        return ret;
    }


    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context){

        // Honor the display resolution

        int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDips, context.getResources().getDisplayMetrics());
        int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerDips, context.getResources().getDisplayMetrics());

        // The output grows by twice the converted border in each dimension, and the fill rectangle
        // below covers the full enlarged size.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth()+borderSizePx*2, bitmap.getHeight()+borderSizePx*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0,bitmap.getWidth()+borderSizePx*2, bitmap.getHeight()+borderSizePx*2);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);

        // Clears the output to fully transparent, so the area outside the rounded corners stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // With CLEAR, every pixel where the source alpha mask is opaque is erased, which leaves a
        // cyan rounded shape with a hole the shape of the bitmap, offset by the border.
        canvas.drawBitmap(convertToAlphaMask(bitmap),borderSizePx, borderSizePx, paint);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSizePx);
        return output;
    }

    private Bitmap convertToAlphaMask(Bitmap b) {
        // ALPHA_8 stores only transparency, so drawing into it keeps the shape of the source and
        // drops its colours.
        Bitmap a = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(a);
        c.drawBitmap(b, 0.0f, 0.0f, null);
        return a;
    }
}
