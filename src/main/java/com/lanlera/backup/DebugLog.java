package com.lanlera.backup;

import android.util.Log;

/**
 * Logging used by the backup screens, printing and the FTP server.
 */
public class DebugLog {
    /**
     * Used by every method except log, which takes its own tag.
     */
    private static final String TAG = "CallLogBackup";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Same as error: both log at error level under TAG.
     */
    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
