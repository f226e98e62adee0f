/*
 * Receives a file from the client on the data connection and writes it to a path inside the served
 * folder. Subclasses pass the command's parameter and whether to append, and the file is truncated
 * or extended to match.
 */
package com.lanlera.backup.swiftp.server;

import com.lanlera.backup.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives a file on the data connection, for STOR (which replaces it) and APPE (which appends).
 */
public abstract class CmdAbstractStore extends FtpCmd {
    public CmdAbstractStore(SessionThread sessionThread, String name) {
        super(sessionThread, name);
    }

    /**
     * The replies come in a fixed order: 550, 451 or 425 ends the command before any transfer;
     * otherwise 150 is sent, followed by 226, 426 or 451.
     */
    public void doStorOrAppe(String param, boolean append) {
        File file = resolve(param);
        // The empty check must run in this order: resolve("") names the working directory itself.
        if (param.isEmpty() || violatesChroot(file)) {
            sessionThread.writeString("550 Invalid name or chroot violation\r\n");
            return;
        }
        if (file.isDirectory()) {
            sessionThread.writeString("451 Can't overwrite a directory\r\n");
            return;
        }
        // The data connection comes first, so a failed one leaves an existing file as it was.
        if (!sessionThread.openDataSocket()) {
            sessionThread.writeString("425 Couldn't open data socket\r\n");
            return;
        }
        String error = null;
        // Opening the stream already truncates an existing file when append is false, before any
        // data arrives.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            sessionThread.writeString("150 Data socket ready\r\n");
            byte[] buffer = new byte[SessionThread.DATA_CHUNK_SIZE];
            int read;
            // A positive count means more data; -1 marks the client's clean close.
            while ((read = sessionThread.receiveFromDataSocket(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The loop also stops on zero or any other negative count, which counts as a broken
            // transfer.
            if (read != -1) {
                error = "426 Data connection error\r\n";
            }
        } catch (IOException e) {
            DebugLog.info("Store failed: " + e);
            error = "451 Couldn't write the file\r\n";
        }
        // Runs on every path after the data socket opened, including a failed file open.
        sessionThread.closeDataSocket();
        sessionThread.writeString(error != null ? error : "226 Transmission complete\r\n");
    }
}
