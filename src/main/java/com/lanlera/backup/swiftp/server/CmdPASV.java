/*
 * Opens a passive data port and sends the client the address and port in the six-number form of
 * the 227 reply.
 */
package com.lanlera.backup.swiftp.server;

/**
 * Implements PASV: opens a port for the next transfer and tells the client where it is.
 */
public class CmdPASV extends FtpCmd {
    public CmdPASV(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPASV.class.toString());
    }

    @Override
    public void run() {
        int port = sessionThread.onPasv();
        byte[] address = sessionThread.getDataSocketPasvIp().getAddress();
        // Zero means no port was opened; an address that is not four bytes long cannot be written
        // in this form, so both give 502.
        if (port == 0 || address.length != 4) {
            sessionThread.writeString("502 Couldn't open a port\r\n");
            return;
        }
        StringBuilder reply = new StringBuilder("227 Entering Passive Mode (");
        for (byte b : address) {
            // Java bytes are signed, so 192 is stored as -64; masking restores 192.
            reply.append(b & 0xff).append(",");
        }
        // Port 50000 is sent as 195,80, since 195 * 256 + 80 = 50000.
        reply.append(port / 256).append(",").append(port % 256).append(")\r\n");
        sessionThread.writeString(reply.toString());
    }
}
