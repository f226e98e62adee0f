package com.lanlera.backup;

/**
 * Runs the holder's work off the UI thread between showing and hiding its progress.
 */
public class BackgroundTask extends PooledAsyncTask<Void, Void, Void> {
    /**
     * The callback is read from the holder at each step, so the same holder object serves all
     * three calls.
     */
    private ListenerHolder holder;

    public BackgroundTask(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    protected void onPreExecute() {
        // Runs before doWork, so the progress is showing while the work runs.
        holder.callback.showProgress();
    }

    @Override
    protected Void doInBackground(Void... params) {
        holder.callback.doWork();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after doWork returns.
        holder.callback.hideProgress();
    }
}
