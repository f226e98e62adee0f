package com.lanlera.backup.swiftp.server;

// SKELETON: to be written.
public abstract class FtpCmd implements Runnable {
    protected SessionThread sessionThread;
    public FtpCmd(SessionThread sessionThread, String name) { this.sessionThread = sessionThread; }
    public static String getParameter(String input) { return ""; }
    public static void dispatchCommand(SessionThread session, String input) { }
}
