package com.lanlera.backup.swiftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts or stops FsService on the start and stop requests sent by the FTP server screen.
 * CrashApplication registers it in code.
 */
public class RequestStartStopReceiver extends BroadcastReceiver {
    public static final String ACTION_START_FTPSERVER = "com.lanlera.backup.calllog.swiftp.ACTION_START_FTPSERVER";
    public static final String ACTION_STOP_FTPSERVER = "com.lanlera.backup.calllog.swiftp.ACTION_STOP_FTPSERVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // One intent serves both actions, since both name the same service.
        Intent service = new Intent(context, FsService.class);
        if (ACTION_START_FTPSERVER.equals(intent.getAction())) {
            // A foreground service, so the server keeps running while the phone's screen is off.
            context.startForegroundService(service);
        } else if (ACTION_STOP_FTPSERVER.equals(intent.getAction())) {
            // Other actions are ignored.
            context.stopService(service);
        }
    }
}
