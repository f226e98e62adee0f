package com.lanlera.backup.swiftp.server;

/**
 * Implements SYST: the server says it behaves like UNIX, so clients expect ls-style listings.
 */
public class CmdSYST extends FtpCmd {
    public CmdSYST(SessionThread sessionThread, String input) {
        super(sessionThread, CmdSYST.class.toString());
    }

    @Override
    public void run() {
        // Allowed before login, since clients ask for it right after connecting.
        sessionThread.writeString("215 UNIX Type: L8\r\n");
    }
}
