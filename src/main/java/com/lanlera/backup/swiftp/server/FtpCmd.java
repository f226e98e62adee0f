package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.DebugLog;
import com.lanlera.backup.swiftp.FtpSettings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Base of the FTP commands. Each command runs on its session's thread and writes its own reply.
 */
public abstract class FtpCmd implements Runnable {
    protected SessionThread sessionThread;

    public FtpCmd(SessionThread sessionThread, String name) {
        this.sessionThread = sessionThread;
    }

    /** The text after the first space, without trailing white space; "" when there is none. */
    public static String getParameter(String input) {
        if (input == null) {
            return "";
        }
        int space = input.indexOf(' ');
        if (space == -1) {
            return "";
        }
        // Only trailing white space is cut, so "STOR my file.txt  " gives "my file.txt" with its
        // inner space kept.
        return input.substring(space + 1).replaceAll("\\s+$", "");
    }

    /** Runs the command that the line names; any other command gets 502. */
    public static void dispatchCommand(SessionThread session, String input) {
        // The verb is matched in upper case, so "list" runs LIST; the command itself still gets
        // the raw line.
        String verb = input.trim().split(" ", 2)[0].toUpperCase(Locale.US);
        FtpCmd cmd;
        switch (verb) {
            case "USER": cmd = new CmdUSER(session, input); break;
            case "PASS": cmd = new CmdPASS(session, input); break;
            case "SYST": cmd = new CmdSYST(session, input); break;
            case "QUIT": cmd = new CmdQUIT(session, input); break;
            case "TYPE": cmd = new CmdTYPE(session, input); break;
            case "PWD": cmd = new CmdPWD(session, input); break;
            case "CWD": cmd = new CmdCWD(session, input); break;
            case "PASV": cmd = new CmdPASV(session, input); break;
            case "PORT": cmd = new CmdPORT(session, input); break;
            case "LIST": cmd = new CmdLIST(session, input); break;
            case "RETR": cmd = new CmdRETR(session, input); break;
            case "STOR": cmd = new CmdSTOR(session, input); break;
            case "APPE": cmd = new CmdAPPE(session, input); break;
            default:
                DebugLog.info("Unrecognized command: " + verb);
                session.writeString("502 Command not recognized\r\n");
                return;
        }
        // Only these commands run before login: the login steps, SYST and QUIT.
        boolean open = cmd instanceof CmdUSER || cmd instanceof CmdPASS || cmd instanceof CmdSYST
                || cmd instanceof CmdQUIT;
        if (!open && !session.isAuthenticated()) {
            session.writeString("530 Login first with USER and PASS\r\n");
            return;
        }
        cmd.run();
    }

    /**
     * The file that a client's path names: from the served folder when it starts with '/', else
     * from this session's working directory. The result is canonical, so violatesChroot can check
     * it.
     */
    protected File resolve(String param) {
        // A leading "/" means the served folder, so "/CallLogs" is that folder's CallLogs,
        // whatever the working directory.
        File file = param.startsWith("/") ? new File(FtpSettings.getChrootDir(), param)
                : new File(sessionThread.getWorkingDir(), param);
        try {
            // Canonical form removes ".." and follows symlinks, so "../.." cannot pass the prefix
            // check in violatesChroot.
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /** True when the (canonical) file lies outside the served folder. */
    public static boolean violatesChroot(File file) {
        String root = FtpSettings.getChrootDir().getPath();
        String path = file.getPath();
        // The root plus "/" is the prefix, so a sibling such as "/root2" does not pass as being
        // inside "/root".
        return !path.equals(root) && !path.startsWith(root.endsWith("/") ? root : root + "/");
    }
}
