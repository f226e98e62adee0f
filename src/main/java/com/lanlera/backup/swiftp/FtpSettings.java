package com.lanlera.backup.swiftp;

import java.io.File;

// SKELETON: to be written.
public class FtpSettings {
    public static int getPortNumber() { return 2121; }
    public static String getRootDirPath() { return ""; }
    public static File getChrootDir() { return new File(getRootDirPath()); }
    public static boolean isAnonymousAllowed() { return true; }
}
