/*
 * Stores the name that a USER command gives on the session, where PASS later reads it to check the
 * login.
 */
package com.lanlera.backup.swiftp.server;

/**
 * Implements USER: remembers the user name, which PASS then checks.
 */
public class CmdUSER extends FtpCmd {
    private final String input;

    public CmdUSER(SessionThread sessionThread, String input) {
        super(sessionThread, CmdUSER.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String userName = getParameter(input);
        // A missing name gives 501 and keeps any name stored before.
        if (userName.isEmpty()) {
            sessionThread.writeString("501 User name required\r\n");
            return;
        }
        // A later USER replaces the name, so PASS always checks the most recent one.
        sessionThread.setUserName(userName);
        sessionThread.writeString("331 Send password\r\n");
    }
}
