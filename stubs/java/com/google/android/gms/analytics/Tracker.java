package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker (see GoogleAnalytics): each hit sent is merged with
 * the parameters set on the tracker and kept until GoogleAnalytics.dispatchLocalHits.
 */
public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    /** Hits sent and not dispatched yet, oldest first. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        hits.add(merged);
    }

    synchronized void dispatch() {
        for (Map<String, String> hit : hits) {
            Log.i("GAv4", hit.toString());
        }
        hits.clear();
    }
}
