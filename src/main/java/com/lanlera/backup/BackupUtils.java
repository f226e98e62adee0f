package com.lanlera.backup;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Backup folders and files on the phone's storage. Type 2 is the call log folder under the
 * backups' root.
 */
public class BackupUtils {
    /** Set by CrashApplication from R.string.backup_folder_name. */
    public static String backupFolderName = "CallLogBackup";

    /** The backups' root: the stored folder, else backupFolderName on the external storage. */
    public static String getBackupRoot(Context context) {
        // The stored folder wins; the default is used only when none is stored.
        String root = AppPreferences.getInstance(context).getBackupFolder(
                new File(Environment.getExternalStorageDirectory(), backupFolderName).getPath());
        // Made on every call, so callers can write into the returned path straight away.
        new File(root).mkdirs();
        return root;
    }

    public static String getBackupFolder(Context context, int type) {
        // Any type other than 2 gives the backups' root itself.
        File folder = new File(getBackupRoot(context), type == 2 ? "CallLogs" : "");
        folder.mkdirs();
        return folder.getPath();
    }

    public static boolean backupFileExists(Context context, String fileName, int type) {
        return new File(getBackupFolder(context, type), fileName).exists();
    }

    /** Creates the file, replacing one of the same name; null when it cannot be created. */
    public static DocumentFile createBackupFile(Context context, String fileName, int type) {
        File file = new File(getBackupFolder(context, type), fileName);
        try {
            // createNewFile returns false for an existing file, so the old one is deleted first to
            // let the new one replace it.
            file.delete();
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return DocumentFile.fromFile(file);
    }

    public static String getTimestamp(Context context) {
        // With this pattern, names sort in time order, and the hours run from 00 to 23.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Escapes text for an XML attribute; null gives an empty string. */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // "&" goes first so the entities added by the later replacements are not escaped again;
        // "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
