package com.lanlera.backup.swiftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written.
public class RequestStartStopReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { }
}
