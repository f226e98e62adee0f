package com.lanlera.backup.swiftp.server;

/**
 * Implements the FTP APPE command, which appends to a file.
 */
public class CmdAPPE extends CmdAbstractStore implements Runnable {
    protected String input;
    
    public CmdAPPE(SessionThread sessionThread, String input) {
        super(sessionThread, CmdAPPE.class.toString());
        this.input = input;
    }

	@Override
	public void run() {
    	String param = FtpCmd.getParameter(input);
    	// Passing true selects append mode on the same store path that STOR uses.
    	doStorOrAppe(param, true);
    }
}
