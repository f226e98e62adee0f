package com.lanlera.backup.swiftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanlera.backup.BackupUtils;
import com.lanlera.backup.calllogs.CrashApplication;

import java.io.File;
import java.io.IOException;

/**
 * The FTP server's settings, kept in the app's default SharedPreferences. The served folder is
 * the backups' root. Anonymous login is allowed by default, since the screen shows no credentials;
 * a user name and password can be stored for when it is not.
 */
public class FtpSettings {
    public static final String KEY_PORT = "ftp_port";
    public static final String KEY_ALLOW_ANONYMOUS = "ftp_allow_anonymous";
    public static final String KEY_USERNAME = "ftp_username";
    public static final String KEY_PASSWORD = "ftp_password";
    /**
     * Above 1023, because binding the lower ports needs privileges an app does not have.
     */
    public static final int DEFAULT_PORT = 2121;

    private static Context context() {
        return CrashApplication.getAppContext();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    public static int getPortNumber() {
        // The stored value must be an int; SharedPreferences throws ClassCastException for a value
        // of another type.
        return prefs().getInt(KEY_PORT, DEFAULT_PORT);
    }

    public static String getRootDirPath() {
        // Creates the folder if needed, through getBackupRoot.
        return BackupUtils.getBackupRoot(context());
    }

    /** The served folder in canonical form, so paths can be checked against it. */
    public static File getChrootDir() {
        File dir = new File(getRootDirPath());
        try {
            // Canonical like the paths from FtpCmd.resolve, so the string prefix check in
            // violatesChroot compares like with like.
            return dir.getCanonicalFile();
        } catch (IOException e) {
            // Falls back to the path with symlinks unresolved.
            return dir.getAbsoluteFile();
        }
    }

    public static boolean isAnonymousAllowed() {
        // True when nothing is stored.
        return prefs().getBoolean(KEY_ALLOW_ANONYMOUS, true);
    }

    /** The user name for a non-anonymous login; null when none is set. */
    public static String getUserName() {
        // A null name never equals a client's user name in CmdPASS, so then only guests can log
        // in.
        return prefs().getString(KEY_USERNAME, null);
    }

    public static String getPassword() {
        return prefs().getString(KEY_PASSWORD, null);
    }
}
