/*
 * One shared instance stores three ints that callers overwrite: the latest call result, the screen
 * in front and a mode. All three start at 0, which matches none of the constants below until a
 * setter runs.
 */
package com.lanlera.calllog;

import android.content.Context;

/**
 * Keeps the latest call result, the screen in front and the mode it is given.
 */
public class CallStateTracker {
    /**
     * The two values passed to update as a call result.
     */
    public static final int CALL_ENDED = 1;
    public static final int CALL_NOT_ENDED = 2;
    /**
     * Values passed to setState to record which screen is in front.
     */
    public static final int STATE_CALL_BLOCKER = 1;
    public static final int STATE_BLOCK_HISTORY = 2;
    public static final int MODE_REMIND = 1;

    private static CallStateTracker instance;
    private int callResult;
    private int state;
    private int mode;

    public static synchronized CallStateTracker getInstance(Context context) {
        if (instance == null) {
            instance = new CallStateTracker();
        }
        return instance;
    }

    public void update(int callResult) {
        this.callResult = callResult;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
