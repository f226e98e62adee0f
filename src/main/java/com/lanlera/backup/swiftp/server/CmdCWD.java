/*
 * Changes the session's working directory after resolving the path to canonical form and checking
 * it against the served folder, so a path such as ".." at the root cannot move outside it.
 */
package com.lanlera.backup.swiftp.server;

import java.io.File;

/**
 * Implements CWD: changes the working directory within the served folder.
 */
public class CmdCWD extends FtpCmd {
    private final String input;

    public CmdCWD(SessionThread sessionThread, String input) {
        super(sessionThread, CmdCWD.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File dir = resolve(getParameter(input));
        // A path outside the root, a missing folder, a plain file and an unreadable folder all
        // give the same 550, and the working directory is unchanged.
        if (violatesChroot(dir) || !dir.isDirectory() || !dir.canRead()) {
            sessionThread.writeString("550 Can't change to that directory\r\n");
            return;
        }
        sessionThread.setWorkingDir(dir);
        sessionThread.writeString("250 CWD successful\r\n");
    }
}
