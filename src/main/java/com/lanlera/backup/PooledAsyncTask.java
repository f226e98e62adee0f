/*
 * Adds no members to AsyncTask; its static initialiser creates a cached ThreadPoolExecutor when
 * the class is first initialised.
 */
package com.lanlera.backup;

import android.os.AsyncTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class PooledAsyncTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{
    static {
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }
}
