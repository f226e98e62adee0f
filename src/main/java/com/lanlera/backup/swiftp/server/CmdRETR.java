/*
 * Sends a file to the client on the data connection. The path is checked in order: name and
 * chroot, directory, existence, read permission, each with its own 550. The file is opened before
 * the data socket, and the reply after 150 is 226, 426 or 451.
 */
package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Implements RETR: sends a file on the data connection, byte for byte.
 */
public class CmdRETR extends FtpCmd {
    private final String input;

    public CmdRETR(SessionThread sessionThread, String input) {
        super(sessionThread, CmdRETR.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input);
        File file = resolve(param);
        String error = null;
        if (param.isEmpty() || violatesChroot(file)) {
            error = "550 Invalid name or chroot violation\r\n";
        } else if (file.isDirectory()) {
            error = "550 Can't RETR a directory\r\n";
        } else if (!file.exists()) {
            error = "550 File does not exist\r\n";
        } else if (!file.canRead()) {
            error = "550 No read permissions\r\n";
        }
        if (error != null) {
            sessionThread.writeString(error);
            return;
        }
        // The stream opens first, so a file that cannot be opened gives 451 without any data
        // connection being made.
        try (FileInputStream in = new FileInputStream(file)) {
            if (!sessionThread.openDataSocket()) {
                sessionThread.writeString("425 Couldn't open data socket\r\n");
                // Returning here still closes the stream through try-with-resources.
                return;
            }
            sessionThread.writeString("150 Sending file\r\n");
            byte[] buffer = new byte[SessionThread.DATA_CHUNK_SIZE];
            int read;
            // Bytes are sent exactly as read, whatever TYPE is set.
            while ((read = in.read(buffer)) != -1) {
                if (!sessionThread.sendViaDataSocket(buffer, 0, read)) {
                    // Stops at the first failed send, as the client is no longer receiving.
                    error = "426 Data connection error\r\n";
                    break;
                }
            }
        } catch (IOException e) {
            DebugLog.info("RETR failed: " + e);
            error = "451 Couldn't read the file\r\n";
        }
        sessionThread.closeDataSocket();
        sessionThread.writeString(error != null ? error : "226 Transmission finished\r\n");
    }
}
