package com.lanlera.backup.swiftp.server;

/**
 * Implements QUIT: says goodbye and closes the control connection.
 */
public class CmdQUIT extends FtpCmd {
    private final String input;

    public CmdQUIT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdQUIT.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        sessionThread.writeString("221 Goodbye\r\n");
        sessionThread.quit();
    }
}
