package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.swiftp.FtpSettings;

/**
 * Implements PASS: logs in the stored user, or a guest (anonymous or ftp) when anonymous login is allowed.
 */
public class CmdPASS extends FtpCmd {
    private final String input;

    public CmdPASS(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPASS.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String userName = sessionThread.getUserName();
        // PASS only makes sense after USER has named someone.
        if (userName == null) {
            sessionThread.writeString("503 Send USER first\r\n");
        } else if (userName.equals(FtpSettings.getUserName())
                && getParameter(input).equals(FtpSettings.getPassword())) {
            // Records the success for this session.
            sessionThread.authAttempt(true);
            sessionThread.writeString("230 Login successful\r\n");
        } else if (FtpSettings.isAnonymousAllowed()
                && (userName.equals("anonymous") || userName.equals("ftp"))) {
            // Any password is taken for a guest.
            sessionThread.writeString("230 Guest login ok\r\n");
        } else {
            sessionThread.writeString("530 Login incorrect\r\n");
            // Counted last: too many failures close the session.
            sessionThread.authAttempt(false);
        }
    }
}
