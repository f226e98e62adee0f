/*
 * Sets the session's binary flag from the TYPE parameter, accepting the binary and ASCII forms
 * with or without their second word, and answers 504 for anything else.
 */
package com.lanlera.backup.swiftp.server;

/**
 * Implements TYPE: A (ASCII) or I (binary). Files are sent as they are in both modes.
 */
public class CmdTYPE extends FtpCmd {
    private final String input;

    public CmdTYPE(SessionThread sessionThread, String input) {
        super(sessionThread, CmdTYPE.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        // Upper-casing lets "type i" and "TYPE I" match alike.
        String type = getParameter(input).toUpperCase(java.util.Locale.US);
        // "L 8" names the same eight-bit binary type as "I".
        if (type.equals("I") || type.equals("L 8")) {
            sessionThread.setBinaryMode(true);
            sessionThread.writeString("200 Binary type set\r\n");
        } else if (type.equals("A") || type.equals("A N")) {
            sessionThread.setBinaryMode(false);
            sessionThread.writeString("200 ASCII type set\r\n");
        } else {
            // An unsupported type leaves the current mode as it was.
            sessionThread.writeString("504 Type not supported\r\n");
        }
    }
}
