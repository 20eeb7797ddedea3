/*
 * Fills a map marker's popup with data from the Entity attached to that marker and reports clicks
 * on the popup. When the popup opens, the marker's related object becomes the current entity. That
 * entity sets the image, colour line, name, address and distance views, then the click listener.
 * Each step looks up its own view in the inflated layout and skips the step if that view is
 * absent. The click listener reads the entity field when the click happens, so it always reports
 * the entity of the most recent opening.
 */
package it.jalrofen.roma.customofflinemaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalrofen.roma.R;
import it.jalrofen.roma.model.Entity;
import it.jalrofen.roma.utility.Utility;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class CustomInfoWindow extends InfoWindow {
    
    private Context mContext;
    private Entity mEntity;
    private CustomInfoWindowCallbacks mCustomInfoWindowCallbacks;
    
    public CustomInfoWindow(int layoutResId, MapView mapView, Context context, CustomInfoWindowCallbacks customInfoWindowCallbacks) {
        super(layoutResId, mapView);
        mContext = context;
        mCustomInfoWindowCallbacks = customInfoWindowCallbacks;
    }
    
    @Override
    public void onOpen(Object item) {
        // The item must be a Marker whose related object is an Entity, or these casts throw
        // ClassCastException.
        Marker m = (Marker) item;
        mEntity = (Entity) m.getRelatedObject();
        // With no entity attached, nothing is set and the views keep whatever content they already
        // show.
        if (mEntity != null) {
            setImageView();
            setLine();
            setTitle();
            setAddress();
            setDistance();
            setOnClickListener();
        }
    }
    
    @Override
    public void onClose() {}
    
    private void setOnClickListener() {
        View rl = mView.findViewById(R.id.infowindow_layout);
        if (rl != null) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCustomInfoWindowCallbacks != null) {
                        mCustomInfoWindowCallbacks.onCustomInfoWindowClick(mEntity);
                    }
                }
            });
        }
    }
    
    private void setDistance() {
        TextView entityDistanceTextView = (TextView) mView.findViewById(R.id.fragment_infowindow_distance);
        
        if (entityDistanceTextView != null) {
            Double distance = mEntity.getDistance();
            
            // Both null and Double.MAX_VALUE count as "no distance" and hide the view; any other
            // value is formatted into the distanza string resource.
            if (distance != null && distance != Double.MAX_VALUE) {
                entityDistanceTextView.setVisibility(View.VISIBLE);
                entityDistanceTextView.setText(String.format(mContext.getResources().getString(R.string.distanza), distance));
            } else {
                entityDistanceTextView.setVisibility(View.GONE);
            }
        }
    }
    
    private void setAddress() {
        TextView entityAddressTextView = (TextView) mView.findViewById(R.id.fragment_infowindow_entityaddress);
        if (entityAddressTextView != null) {
            String entityAddress = "";
            boolean addressPresent = false;
            String address = mEntity.getIndirizzo();
            // Joins address and town with " - " only when both are present: "Via X" and "Roma"
            // give "Via X - Roma", town alone gives "Roma", and neither gives an empty string.
            if (address != null && !address.equals("")) {
                entityAddress += address;
                addressPresent = true;
            }
            String town = mEntity.getCitta();
            if (town != null && !town.equals("")) {
                if (addressPresent) {
                    entityAddress += " - ";
                }
                entityAddress += town;
            }
            
            entityAddressTextView.setText(entityAddress);
        }
    }
    
    private void setTitle() {
        TextView entityNameTextView = (TextView) mView.findViewById(R.id.fragment_infowindow_entityname);
        
        if (entityNameTextView != null) {
            String entityName = mEntity.getNome();
            // An empty or null name leaves the view's current text unchanged rather than clearing
            // it.
            if (entityName != null && !entityName.equals("")) {
                entityNameTextView.setText(entityName);
            }
        }
    }
    
    private void setLine() {
        View view = mView.findViewById(R.id.fragment_infowindow_line);
        if (view != null) {
            String color = mEntity.getCategoryColor();
            // The coloured line uses the entity's category colour and falls back to the grey
            // action-bar colour when it is empty or null.
            if (color != null && !color.equals("")) {
                view.setBackgroundColor(Color.parseColor(color));
            } else {
                view.setBackgroundColor(mContext.getResources().getColor(R.color.grey_actionbar));
            }
        }
    }
    
    private void setImageView() {
        final ImageView entityImage = (ImageView) mView.findViewById(R.id.fragment_infowindow_image);
        String entityImageUrl = mEntity.getImageUrl();
        // The load runs only when both the image view and a non-empty image URL exist; otherwise
        // the view keeps its current image.
        if (entityImage != null && entityImageUrl != null && !entityImageUrl.equals("")) {
            Utility.loadImage(entityImageUrl, Utility.getInternalImagesDirectory(mContext).getAbsolutePath(), "http://www.images.example/?sez=JSON&p=getFoto&image=", entityImage, new Utility.LoadImageCallback() {
                @Override
                public void onLoadComplete(Bitmap bitmap) {
                    // On success the image is cropped to fill the view, and the entity records
                    // that a photo is present; a failed load records the opposite.
                    entityImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mEntity.setFotoPresente(true);
                }
    
                @Override
                public void onLoadFailed() {
                    mEntity.setFotoPresente(false);
                }
            });
        }
    }
    
    /**
     * Receives the entity shown in the popup when the user taps its layout.
     */
    public interface CustomInfoWindowCallbacks {
        public void onCustomInfoWindowClick(Entity entity);
    }
}
