package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes a session's data connections: in passive mode by waiting on a port of its own, after PORT
 * by connecting to the client. Each PASV or PORT serves one transfer.
 */
public class LocalDataSocket {
    /** How long a transfer waits for its data connection. */
    private static final int CONNECT_TIMEOUT_MS = 30000;

    private ServerSocket server;
    private InetAddress remoteAddress;
    private int remotePort;
    private long traffic;

    /** Opens a port for the client to connect to; returns its number, or 0 on failure. */
    public int onPasv() {
        // Closes any earlier PASV port and forgets any earlier PORT target, so only the latest
        // command decides how the next transfer connects.
        clear();
        try {
            // Port 0 lets the system pick a free port. The backlog of 1 is enough because only the
            // one data connection is accepted.
            server = new ServerSocket(0, 1);
            // Makes accept() give up after 30 s instead of blocking the transfer forever when the
            // client never connects.
            server.setSoTimeout(CONNECT_TIMEOUT_MS);
            return server.getLocalPort();
        } catch (IOException e) {
            DebugLog.info("PASV could not open a port: " + e);
            clear();
            return 0;
        }
    }

    /** Remembers where the next transfer should connect to. */
    public boolean onPort(InetAddress dest, int port) {
        clear();
        remoteAddress = dest;
        remotePort = port;
        return true;
    }

    /** The data connection for a transfer, or null when there is none. */
    public Socket onTransfer() {
        try {
            // clear() leaves at most one of server and remoteAddress set, so at most one branch
            // applies.
            if (server != null) {
                return server.accept();
            }
            if (remoteAddress != null) {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(remoteAddress, remotePort), CONNECT_TIMEOUT_MS);
                return socket;
            }
            DebugLog.info("Transfer without PASV or PORT");
        } catch (IOException e) {
            DebugLog.info("Data connection failed: " + e);
        } finally {
            // Runs on success and on failure alike, so every PASV or PORT serves one transfer.
            // Closing the listening socket does not close a socket it already accepted.
            clear();
        }
        return null;
    }

    /** Counts the bytes that the session sent. */
    public void reportTraffic(long bytes) {
        traffic += bytes;
    }

    /**
     * remotePort is left as is. A null remoteAddress is what marks "no PORT".
     */
    private void clear() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        server = null;
        remoteAddress = null;
    }
}
