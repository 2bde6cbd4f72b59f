/*
 * Keeps one analytics Tracker per TrackerName for the whole process, created lazily with the fixed
 * tracking id the first time that name is asked for.
 */
package com.VelriRen.security.chat.lock;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppClass extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two threads asking at once share one Tracker; every later call returns
     * the cached instance.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        if (!trackers.containsKey(name))
            trackers.put(name, GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID));
        return trackers.get(name);
    }
}
