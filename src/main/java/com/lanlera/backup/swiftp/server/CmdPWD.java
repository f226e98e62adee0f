/*
 * Replies with the working directory as a path that starts at the served folder, shown as "/",
 * with each double quote doubled as FTP replies quote paths.
 */
package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.swiftp.FtpSettings;

import java.io.File;

/**
 * Implements PWD: the working directory as a path from the served folder.
 */
public class CmdPWD extends FtpCmd {
    public CmdPWD(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPWD.class.toString());
    }

    @Override
    public void run() {
        String root = FtpSettings.getChrootDir().getPath();
        File dir = sessionThread.getWorkingDir();
        // With root /sdcard/CallLogBackup and working directory /sdcard/CallLogBackup/CallLogs
        // this gives "/CallLogs"; at the root it gives "", which becomes "/". A directory outside
        // the root is also shown as "/".
        String path = violatesChroot(dir) ? "" : dir.getPath().substring(root.length());
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        sessionThread.writeString("257 \"" + path.replace("\"", "\"\"") + "\" is the current directory\r\n");
    }
}
