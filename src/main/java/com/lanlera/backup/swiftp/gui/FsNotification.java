package com.lanlera.backup.swiftp.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written.
public class FsNotification extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { }
}
