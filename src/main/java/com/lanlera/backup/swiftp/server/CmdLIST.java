/*
 * Builds an ls -l style listing of a folder or of one file, then sends it on a data connection
 * that opens only after the listing is built, so a bad path is answered with 550 without opening a
 * data socket. listLine formats each line with fixed owner, group and permission fields.
 */
package com.lanlera.backup.swiftp.server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements LIST: sends an ls -l style listing of a folder, or of one file, on the data
 * connection. Options such as -la are ignored.
 */
public class CmdLIST extends FtpCmd {
    /** Files older than this show their year instead of the time, as ls does. */
    private static final long HALF_YEAR_MS = 182L * 24 * 60 * 60 * 1000;

    private final String input;

    public CmdLIST(SessionThread sessionThread, String input) {
        super(sessionThread, CmdLIST.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input);
        // Drops every leading option word: "-la /CallLogs" becomes "/CallLogs", and a lone "-la"
        // becomes "", which lists the working directory.
        while (param.startsWith("-")) {
            int space = param.indexOf(' ');
            param = space == -1 ? "" : param.substring(space + 1).trim();
        }
        File file = param.isEmpty() ? sessionThread.getWorkingDir() : resolve(param);
        // listFiles can give null for an unreadable folder, which then also ends in 550.
        File[] files = violatesChroot(file) || !file.exists() ? null
                : file.isDirectory() ? file.listFiles() : new File[] {file};
        if (files == null) {
            sessionThread.writeString("550 Can't list that\r\n");
            return;
        }
        StringBuilder listing = new StringBuilder();
        for (File f : files) {
            listing.append(listLine(f));
        }
        if (!sessionThread.openDataSocket()) {
            sessionThread.writeString("425 Couldn't open data socket\r\n");
            return;
        }
        sessionThread.writeString("150 Opening data connection for file list\r\n");
        boolean sent = sessionThread.sendViaDataSocket(listing.toString());
        sessionThread.closeDataSocket();
        sessionThread.writeString(sent ? "226 Transfer complete\r\n" : "426 Data connection error\r\n");
    }

    private static String listLine(File file) {
        long modified = file.lastModified();
        // A file modified 30 days ago shows "Mar 05 14:20"; one from two years ago shows "Mar 05
        // 2022", with two spaces keeping the column width.
        String pattern = System.currentTimeMillis() - modified < HALF_YEAR_MS ? "MMM dd HH:mm" : "MMM dd  yyyy";
        String date = new SimpleDateFormat(pattern, Locale.US).format(new Date(modified));
        return String.format(Locale.US, "%s 1 owner group %13d %s %s\r\n",
                file.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--",
                file.isDirectory() ? 0 : file.length(), date, file.getName());
    }
}
