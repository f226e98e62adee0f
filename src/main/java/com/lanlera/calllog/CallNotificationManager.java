/*
 * Holds one process-wide instance with at most one listener. setListener replaces any earlier
 * listener, and cancel clears it so it is no longer held.
 */
package com.lanlera.calllog;

import android.content.Context;

/**
 * Holds the listener of the pending call notification; cancel drops it.
 */
public class CallNotificationManager {
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static CallNotificationManager instance;
    private CallActionListener listener;

    public static synchronized CallNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallNotificationManager();
        }
        return instance;
    }

    public void setListener(CallActionListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        listener = null;
    }
}
