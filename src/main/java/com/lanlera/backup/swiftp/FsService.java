/*
 * Runs an FTP server as a foreground service. onStartCommand binds the listening socket, stores it
 * in the static listenSocket that isRunning reads, and starts a thread that accepts clients and
 * starts one SessionThread each. onDestroy closes that socket to end the accept loop, waits
 * briefly for the thread, then ends all tracked sessions. The notification and screen learn of
 * each outcome from the broadcasts it sends, and getWifiIp supplies the address that both show.
 */
package com.lanlera.backup.swiftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.lanlera.backup.DebugLog;
import com.lanlera.backup.calllogs.CrashApplication;
import com.lanlera.backup.swiftp.gui.FsNotification;
import com.lanlera.backup.swiftp.server.LocalDataSocket;
import com.lanlera.backup.swiftp.server.SessionThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The FTP server: listens on the configured port and hands each connection to a SessionThread.
 * Tells the screen and the notification how it went with the STARTED, STOPPED and FAILEDTOSTART
 * broadcasts.
 */
public class FsService extends Service {
    /**
     * Receivers compare intent actions with these strings, so changing one means changing what
     * they listen for too.
     */
    public static final String ACTION_STARTED = "com.lanlera.backup.calllog.swiftp.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.lanlera.backup.calllog.swiftp.FTPSERVER_STOPPED";
    public static final String ACTION_FAILEDTOSTART = "com.lanlera.backup.calllog.swiftp.FTPSERVER_FAILEDTOSTART";

    /** The listening socket while the server runs, else null. */
    private static volatile ServerSocket listenSocket;

    private Thread acceptThread;
    /**
     * Guarded by its own lock, because the accept thread adds to it while onDestroy on the main
     * thread clears it.
     */
    private final List<SessionThread> sessions = new ArrayList<>();

    public static boolean isRunning() {
        ServerSocket socket = listenSocket;
        // A socket that was closed but not yet cleared still counts as stopped.
        return socket != null && !socket.isClosed();
    }

    /** The phone's address on the Wi-Fi network, or null when it has none. */
    public static InetAddress getWifiIp() {
        WifiManager wifi = (WifiManager) CrashApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Zero, which the platform reports when there is no Wi-Fi connection, is treated the same
        // as a missing manager or connection info.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // The int holds the address's first byte in its lowest bits.
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground even if the start fails.
        startForeground(FsNotification.NOTIFICATION_ID, FsNotification.build(this));
        // A second start request while the server runs binds nothing new and only sends STARTED
        // again.
        if (!isRunning()) {
            ServerSocket socket = null;
            try {
                // Without Wi-Fi no PC can reach the server, and the screen could not show its address.
                if (getWifiIp() == null) {
                    throw new IOException("no Wi-Fi address");
                }
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                // setReuseAddress must come before bind, so a fresh start can bind the port while
                // an earlier connection on it is still closing.
                socket.bind(new InetSocketAddress(FtpSettings.getPortNumber()));
            } catch (IOException e) {
                DebugLog.error("FTP server failed to start: " + e);
                // The socket is still null here when the Wi-Fi check threw.
                closeQuietly(socket);
                sendBroadcast(new Intent(ACTION_FAILEDTOSTART));
                stopSelf();
                return START_NOT_STICKY;
            }
            // Set only after a successful bind, so isRunning stays false through a failed start.
            listenSocket = socket;
            // The thread gets its own reference, since onDestroy clears the static field before
            // closing the socket.
            final ServerSocket listening = socket;
            acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptConnections(listening);
                }
            }, "FsService");
            acceptThread.start();
        }
        sendBroadcast(new Intent(ACTION_STARTED));
        return START_STICKY;
    }

    private void acceptConnections(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                SessionThread session = new SessionThread(client, new LocalDataSocket());
                synchronized (sessions) {
                    // Sessions whose threads have ended are dropped before each new one is added,
                    // so the list holds no more than the live sessions plus the new one.
                    for (Iterator<SessionThread> it = sessions.iterator(); it.hasNext(); ) {
                        if (!it.next().isAlive()) {
                            it.remove();
                        }
                    }
                    sessions.add(session);
                }
                session.start();
            } catch (IOException e) {
                DebugLog.info("FTP server stopped accepting: " + e);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        ServerSocket socket = listenSocket;
        // Cleared before closing, so isRunning reports false from this point on.
        listenSocket = null;
        closeQuietly(socket);
        if (acceptThread != null) {
            try {
                // Waits at most two seconds, so the main thread does not block for long on a
                // thread that fails to end.
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (sessions) {
            for (SessionThread session : sessions) {
                session.quit();
            }
            sessions.clear();
        }
        // true removes the notification that startForeground posted.
        stopForeground(true);
        sendBroadcast(new Intent(ACTION_STOPPED));
        super.onDestroy();
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
