package com.lanlera.backup.swiftp.server;

/**
 * Implements STOR: stores a file, replacing one of the same name.
 */
public class CmdSTOR extends CmdAbstractStore {
    private final String input;

    public CmdSTOR(SessionThread sessionThread, String input) {
        super(sessionThread, CmdSTOR.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        // false: the file is replaced, not appended to.
        doStorOrAppe(getParameter(input), false);
    }
}
