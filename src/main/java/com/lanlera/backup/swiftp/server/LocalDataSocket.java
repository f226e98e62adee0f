package com.lanlera.backup.swiftp.server;

import java.net.InetAddress;
import java.net.Socket;

// SKELETON: to be written.
public class LocalDataSocket {
    public int onPasv() { return 0; }
    public boolean onPort(InetAddress dest, int port) { return false; }
    public Socket onTransfer() { return null; }
    public void reportTraffic(long bytes) { }
}
