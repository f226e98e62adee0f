/*
 * Reads the six comma-separated numbers of a PORT command into an address and a port and hands
 * them to the session for the next transfer.
 */
package com.lanlera.backup.swiftp.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Implements PORT: the next transfer connects to the address the client gives.
 */
public class CmdPORT extends FtpCmd {
    private final String input;

    public CmdPORT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPORT.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String[] fields = getParameter(input).split(",");
        try {
            // Throwing here sends a wrong field count to the same 501 as a bad number.
            if (fields.length != 6) {
                throw new IllegalArgumentException();
            }
            byte[] address = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Parsing is done in the try block, and a non-numeric field throws
                // NumberFormatException, which is an IllegalArgumentException and so also gives
                // 501.
                address[i] = (byte) Integer.parseInt(fields[i].trim());
            }
            int port = Integer.parseInt(fields[4].trim()) * 256 + Integer.parseInt(fields[5].trim());
            InetAddress dest = InetAddress.getByAddress(address);
            sessionThread.onPort(dest, port);
            sessionThread.writeString("200 PORT OK\r\n");
        } catch (IllegalArgumentException | UnknownHostException e) {
            sessionThread.writeString("501 Bad PORT parameters\r\n");
        }
    }
}
