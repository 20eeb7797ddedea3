/*
 * Builds osmdroid offline marker options for a list of entities on a background thread and returns
 * them, mapped to their entities, through its own MarkerAsyncTaskCallbacks on the main thread.
 * Icons are decoded once per category id and reused, with no sponsor handling.
 */
package it.jalrofen.roma.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import it.jalrofen.roma.R;
import it.jalrofen.roma.customofflinemaps.OfflineMarkerOptions;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import java.util.HashMap;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class OfflineMarkerAsyncTask extends AsyncTask<Void, Void,Void>{

    private Context context;
    private HashMap<OfflineMarkerOptions, Entity> hashMap = new HashMap<>();
    /**
     * Per-task cache, so all markers of one category share the same Drawable instance.
     */
    private HashMap<Integer, Drawable> drawableHashMap = new HashMap<>();
    private List<Entity> entityList;
    private MarkerAsyncTaskCallbacks markerAsyncTaskCallbacks;

    public OfflineMarkerAsyncTask(Context context, List<Entity> entityList, MarkerAsyncTaskCallbacks markerAsyncTaskCallbacks) {
        this.context = context;
        this.markerAsyncTaskCallbacks = markerAsyncTaskCallbacks;
        this.entityList = entityList;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // There is no try here, so any exception raised while building markers is not caught in
        // this method.
        if(entityList != null) {
            for (Entity entity : entityList) {

                // Entities with a zero or negative latitude or longitude are skipped, as in the
                // online task.
                if (entity != null && entity.getLat()>0  && entity.getLng()>0 ) {

                    OfflineMarkerOptions offlineMarkerOptions = new OfflineMarkerOptions();
                    offlineMarkerOptions.setPosition(new GeoPoint(entity.getLat(), entity.getLng()));

                    Drawable drawable = drawableHashMap.get(entity.getCategoryId());

                    if ( drawable == null) {
                        String marker = Utility.getPinBase64ByCategoryId(context, entity.getCategoryId());
                        Bitmap bitmapMarker;
                        if ( marker != null && !marker.equals("")) {
                            bitmapMarker = Utility.getBitmapFromBase64(marker, context.getResources().getDisplayMetrics().density);
                        } else {
                            bitmapMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pin);
                        }
                        // mutate gives this Drawable its own state, separate from other drawables
                        // made from the same source, although markers within the category still
                        // share it through the cache.
                        drawable = new BitmapDrawable(context.getResources(), bitmapMarker).mutate();
                        drawableHashMap.put(entity.getCategoryId(), drawable);
                    }

                    offlineMarkerOptions.setIcon(drawable);

                    hashMap.put(offlineMarkerOptions, entity);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The callback must not be null; it receives an empty map when nothing qualified.
        markerAsyncTaskCallbacks.onMarkerAsyncTaskSuccess(hashMap);
    }

    public interface MarkerAsyncTaskCallbacks {
        void onMarkerAsyncTaskSuccess(HashMap<OfflineMarkerOptions, Entity> markers);
    }
}
