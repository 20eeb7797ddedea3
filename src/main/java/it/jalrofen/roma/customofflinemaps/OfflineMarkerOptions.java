/*
 * Mutable holder for a marker's map position and icon, with no validation or defaults, so both
 * stay null until set.
 */
package it.jalrofen.roma.customofflinemaps;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class OfflineMarkerOptions {
    
    private GeoPoint position;
    private Drawable icon;
    
    public void setPosition(GeoPoint position) {
        this.position = position;
    }
    
    public GeoPoint getPosition() {
        return position;
    }
    
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    
    public Drawable getIcon() {
        return icon;
    }
    
}
