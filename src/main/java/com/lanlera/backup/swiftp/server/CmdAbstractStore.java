package com.lanlera.backup.swiftp.server;

// SKELETON: to be written.
public abstract class CmdAbstractStore extends FtpCmd {
    public CmdAbstractStore(SessionThread sessionThread, String name) { super(sessionThread, name); }
    public void doStorOrAppe(String param, boolean append) { }
}
