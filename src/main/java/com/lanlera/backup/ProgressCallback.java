package com.lanlera.backup;

/**
 * Steps of a BackgroundTask: progress shown and hidden on the UI thread, work done off it.
 */
public interface ProgressCallback {
    /**
     * Called on the UI thread before doWork.
     */
    void showProgress();

    /**
     * Called off the UI thread, so it must not touch views.
     */
    void doWork();

    /**
     * Called on the UI thread after doWork returns.
     */
    void hideProgress();
}
