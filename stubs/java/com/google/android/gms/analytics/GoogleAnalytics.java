// Stand-in for Google Play services' GoogleAnalytics (v4 API): hands out trackers that keep their hits; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final Map<Integer, Tracker> mTrackers = new HashMap<Integer, Tracker>();

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /** One instance per application; a new application (a new run) gets a new one. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new GoogleAnalytics(app);
        }
        return sInstance;
    }

    /** The same tracker for the same configuration, so every caller's hits can be read back in one place. */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = mTrackers.get(configResId);
        if (tracker == null) {
            tracker = new Tracker();
            mTrackers.put(configResId, tracker);
        }
        return tracker;
    }
}
