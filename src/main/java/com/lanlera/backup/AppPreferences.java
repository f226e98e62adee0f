/*
 * Wraps the app's default SharedPreferences in a single shared instance, with a typed getter and
 * setter for each setting under its own fixed key. Every setter writes through one Editor made in
 * the constructor; some end with apply(), which queues the disk write, and others with commit(),
 * which writes before returning. Each getter gives its own default for a missing key, mostly 0 or
 * false.
 */
package com.lanlera.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences
{
    /**
     * Made on the first getInstance call and kept for the life of the process.
     */
    private static AppPreferences instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;

    private AppPreferences(Context context)
    {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();
    }

    /**
     * Synchronized, so two first calls at the same moment still build only one instance. The
     * context argument is used only on that first call; later callers get the instance bound to
     * the first context.
     */
    public static synchronized AppPreferences getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public int getEnterMainCount()
    {
        return preferences.getInt("enter_main_count", 0);
    }

    /**
     * Returns the caller's defaultFolder until "backup_folder" has been stored. The two URI
     * getters below work the same way.
     */
    public String getBackupFolder(String defaultFolder)
    {
        return preferences.getString("backup_folder", defaultFolder);
    }

    public void setEnterMainCount(int count)
    {
        editor.putInt("enter_main_count", count).apply();
    }

    public void setLastBackupCallLogs(long time){
        // commit() returns only after the value is on disk, unlike apply() in the setters around
        // it.
        editor.putLong("last_backup_calllogs",time).commit();
    }

    public void setHasRate(boolean hasRate){
        editor.putBoolean("has_rate",hasRate).apply();
    }

    public int getLastBackupCallLogsCount()
    {
        return preferences.getInt("last_backup_calllogs_count", 0);
    }

    public String getBackupFolderUri(String defaultUri)
    {
        return preferences.getString("backup_folder_uri", defaultUri);
    }

    public void setLastBackupCallLogsCount(int count){
        editor.putInt("last_backup_calllogs_count",count).commit();
    }

    public void setLastInterstitialAdShowTime(long time){
        editor.putLong("LastInterstitialAdShowTime",time).commit();
    }

    public void setHasShowRate(boolean hasShowRate){
        editor.putBoolean("has_show_rate",hasShowRate).apply();
    }

    public long getLastBackupCallLogs()
    {
        return preferences.getLong("last_backup_calllogs", 0L);
    }

    public String getRootFolderUri(String defaultUri)
    {
        return preferences.getString("root_folder_uri", defaultUri);
    }

    public void setVersionCode(int versionCode)
    {
        editor.putInt("version_code", versionCode).apply();
    }

    public void setShowUploadRemind(boolean showUpload){
        editor.putBoolean("show_upload_remind",showUpload).commit();
    }

    public long getLastInterstitialAdShowTime(){
        return preferences.getLong("LastInterstitialAdShowTime",0);
    }

    public boolean getShowUploadRemind(){
        // Defaults to true, so the upload reminder stays on until false is stored.
        return preferences.getBoolean("show_upload_remind",true);
    }

    public int getVersionCode() {
        // Gives 0 when nothing is stored, so on first launch CrashApplication sees a mismatch with
        // any nonzero installed version code.
        return preferences.getInt("version_code",0);
    }

    public boolean getHasRate(){
        return preferences.getBoolean("has_rate",false);
    }

    public boolean getHasShowRate(){
        return preferences.getBoolean("has_show_rate",false);
    }
}
