package com.lanlera.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.lanlera.backup.calllogs.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of the app's activities: permissions, sending a backup and deleting backups.
 */
public class BaseCallActivity extends AppCompatActivity {
    /** The activity itself; printing needs an Activity context. */
    public Context context = this;

    /**
     * True only when the permission is granted at the time of the call.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askPermissions(String... permissions) {
        // Every request uses request code 1, so the results cannot be told apart by code.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /** Offers the backup file to any app that takes a shared file, through the app's FileProvider. */
    public void sendBackup(DocumentFile file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/xml");
        // The File is built from the DocumentFile's URI path. getUriForFile throws
        // IllegalArgumentException if that file lies outside the paths configured for this
        // authority.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                "com.lanlera.backup.calllogs.files", new File(file.getUri().getPath())));
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Lets the receiving app read the content URI without holding storage permissions.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.send)));
    }

    public void deleteBackups(ArrayList<String> files) {
        for (String path : files) {
            // The result of delete() is not checked, so the toast appears whatever happened to
            // each file.
            new File(path).delete();
        }
        Toast.makeText(this, R.string.delete_backup_completed, Toast.LENGTH_SHORT).show();
    }
}
