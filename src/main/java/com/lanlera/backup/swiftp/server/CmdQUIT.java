package com.lanlera.backup.swiftp.server;

/**
 * Implements QUIT: says goodbye and closes the control connection.
 */
public class CmdQUIT extends FtpCmd {
    public CmdQUIT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdQUIT.class.toString());
    }

    @Override
    public void run() {
        // The reply goes first so the client gets it before the connection closes.
        sessionThread.writeString("221 Goodbye\r\n");
        sessionThread.quit();
    }
}
