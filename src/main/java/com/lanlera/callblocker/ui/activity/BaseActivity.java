/*
 * Tracks whether the activity is alive: `active` becomes true once `onCreate` runs and false after
 * `onDestroy`, and `context` holds the application context captured in `onCreate`.
 */
package com.lanlera.callblocker.ui.activity;

import android.content.Context;
import android.os.Bundle;

import com.lanlera.calllog.BaseCallActivity;

public class BaseActivity extends BaseCallActivity {
    protected boolean active;
    protected Context context;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.context = getApplicationContext();
        this.active = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.active = false;
    }
}
