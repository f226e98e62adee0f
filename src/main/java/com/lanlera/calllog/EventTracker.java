/*
 * Hands out one lazily created tracker shared by all callers; its track call only writes the event
 * name to DebugLog under the "EventTracker" tag.
 */
package com.lanlera.calllog;

import android.content.Context;

import com.lanlera.backup.DebugLog;

/**
 * Analytics is not rebuilt: an event is only logged.
 */
public class EventTracker {
    public static final String EVENT_BACKUP = "backup";
    public static final String EVENT_RESTORE = "restore";
    public static final String EVENT_CALLLOG = "calllog";

    private static EventTracker instance;

    /**
     * Synchronized so two first callers cannot each create a tracker; every later call returns the
     * same one.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void track(String event) {
        DebugLog.log("EventTracker", event);
    }
}
