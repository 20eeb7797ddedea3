// Stand-in for Google Play services' analytics HitBuilders: each hit is a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Key of the hit type: "screenview" or "event". */
    public static final String HIT_TYPE = "hitType";
    /**
     * The real builders key each field by Measurement Protocol names such as &t and &ec, not by
     * these plain names.
     */
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder() {
            mHit.put(HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put(ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put(LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
