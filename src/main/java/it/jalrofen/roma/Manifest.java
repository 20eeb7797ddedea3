/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package it.jalrofen.roma;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="it.jalrofen.roma.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="it.jalrofen.roma.permission.MAPS_RECEIVE";
    }
}
