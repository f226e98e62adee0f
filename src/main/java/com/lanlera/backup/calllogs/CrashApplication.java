/*
 * Sets up the process before any activity runs. It publishes the application context through a
 * static field and sets BackupUtils.backupFolderName from a string resource. From API level O on,
 * it also registers receivers for FTP server start/stop requests and started/stopped broadcasts.
 * On a new version code it resets the launch counter and rate-prompt flag.
 */
package com.lanlera.backup.calllogs;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lanlera.backup.AppPreferences;
import com.lanlera.backup.BackupUtils;
import com.lanlera.backup.swiftp.FsService;
import com.lanlera.backup.swiftp.RequestStartStopReceiver;
import com.lanlera.backup.swiftp.gui.FsNotification;

public class CrashApplication extends Application {

    /**
     * Set in onCreate, and null until then.
     */
    public static Context appContext;

    public static Context getAppContext(){
        return appContext;
    }

    /** Receives requests to start or stop the FTP server. */
    private RequestStartStopReceiver ftpReceiver;

    /** Receives the FTP server started and stopped broadcasts. */
    private FsNotification fsNotification;

    @Override
    public void onCreate() {
        super.onCreate();

        // Force the AsyncTask class to be loaded in this thread
        try {
            // Loading the class here runs its static initialisation on the main thread. A failure
            // is ignored, so startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        appContext = getApplicationContext();
        BackupUtils.backupFolderName = appContext.getString(R.string.backup_folder_name);
        // These receivers are registered in code, and only on API level O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ftpReceiver = new RequestStartStopReceiver();

            IntentFilter filter = new IntentFilter();

            filter.addAction(RequestStartStopReceiver.ACTION_START_FTPSERVER);
            filter.addAction(RequestStartStopReceiver.ACTION_STOP_FTPSERVER);
            registerReceiver(ftpReceiver, filter);

            fsNotification = new FsNotification();
            filter = new IntentFilter();
            filter.addAction(FsService.ACTION_STARTED);
            filter.addAction(FsService.ACTION_STOPPED);
            registerReceiver(fsNotification, filter);
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);


            // Example: the stored code 0 (never saved) differs from an installed code of 12, so
            // the counter becomes 0, has_show_rate becomes false and 12 is saved; the next launch
            // with 12 skips this block.
            if (packageInfo.versionCode != AppPreferences.getInstance(this).getVersionCode()){
                AppPreferences.getInstance(this).setEnterMainCount(0);
                AppPreferences.getInstance(this).setHasShowRate(false);
                AppPreferences.getInstance(this).setVersionCode(packageInfo.versionCode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
