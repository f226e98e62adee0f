package com.lanlera.backup.swiftp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.InetAddress;

// SKELETON: to be written.
public class FsService extends Service {
    public static boolean isRunning() { return false; }
    public static InetAddress getWifiIp() { return null; }
    @Override public IBinder onBind(Intent intent) { return null; }
}
