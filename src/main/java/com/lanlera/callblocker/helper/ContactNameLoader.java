/*
 * Looks up contact names for phone numbers off the calling thread and keeps the results in a
 * soft-reference cache. loadName answers from the cache at once when it can. Otherwise it returns
 * null, and a worker thread resolves the name, caches it and posts it to a Handler that calls the
 * callback.
 */
package com.lanlera.callblocker.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanlera.callblocker.ui.activity.CallLogAdapter;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class ContactNameLoader {
    private BlockManager blockManager;
    private ConcurrentHashMap<String, SoftReference<String>> cache;

    public interface NameCallback {
        void onNameLoaded(String name, String number);
    }

    public ContactNameLoader(Context context) {
        this.cache = new ConcurrentHashMap<>();
        this.blockManager = BlockManager.getInstance(context);
    }

    private String queryName(String phoneNumber) {
        try {
            return this.blockManager.lookupName(phoneNumber);
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String loadName(final String number, final NameCallback callback) {
        // A cached empty string is not null, so a number that had no name is answered with "" from
        // the cache without a new lookup; only a cleared reference triggers another query.
        if (this.cache.containsKey(number)) {
            String name = this.cache.get(number).get();
            if (name != null) {
                return name;
            }
        }
        // The Handler is made on the calling thread, whose Looper receives the result, so the
        // callback runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                callback.onNameLoaded((String) msg.obj, number);
            }
        };
        if (CallLogAdapter.sEnabled) {
            return null;
        }
        new Thread() {
            @Override
            public void run() {
                String name = ContactNameLoader.this.queryName(number);
                // The cache map is written from worker threads and read from the caller, so it is
                // a concurrent map.
                ContactNameLoader.this.cache.put(number, new SoftReference<>(name));
                Message message = handler.obtainMessage(0, name);
                handler.sendMessage(message);
            }
        }.start();
        return null;
    }
}
