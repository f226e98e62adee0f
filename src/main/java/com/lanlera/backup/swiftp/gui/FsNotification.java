/*
 * Posts and removes the FTP server's ongoing notification in answer to FsService's broadcasts, and
 * builds the notification that FsService also passes to startForeground. The text carries the
 * phone's Wi-Fi address and port when one is known, and a tap opens the FTP server screen.
 */
package com.lanlera.backup.swiftp.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlera.backup.calllogs.R;
import com.lanlera.backup.swiftp.FsService;
import com.lanlera.backup.swiftp.FtpSettings;

import java.net.InetAddress;

/**
 * Shows a notification while the FTP server runs and removes it when the server stops.
 * CrashApplication registers it for the STARTED and STOPPED broadcasts.
 */
public class FsNotification extends BroadcastReceiver {
    /**
     * The same id serves startForeground and the notify and cancel calls here, so all of them act
     * on one notification.
     */
    public static final int NOTIFICATION_ID = 2121;
    private static final String CHANNEL_ID = "ftp_server";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A STARTED broadcast that arrives after the server has stopped again posts nothing, so no
        // stale notification remains.
        if (FsService.ACTION_STARTED.equals(intent.getAction()) && FsService.isRunning()) {
            manager.notify(NOTIFICATION_ID, build(context));
        } else if (FsService.ACTION_STOPPED.equals(intent.getAction())) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /** The server's notification, also used by FsService to go to the foreground. */
    public static Notification build(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Runs on every build; creating a channel that already exists with the same settings
        // changes nothing, so the channel is in place before the first post.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.tab_ftp), NotificationManager.IMPORTANCE_LOW));
        String text = context.getString(R.string.running);
        InetAddress address = FsService.getWifiIp();
        if (address != null) {
            text += ": ftp://" + address.getHostAddress() + ":" + FtpSettings.getPortNumber();
        }
        // FLAG_IMMUTABLE keeps the opened screen's intent from being altered by whoever holds the
        // PendingIntent.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, FTPServerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_calllog)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }
}
