package com.lanlera.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide wrapper over the default SharedPreferences; one editor is created once and shared
 * by every setter.
 */
public class AppPreferences
{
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
     * The first caller's context is kept for the life of the process; later calls ignore their
     * argument.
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
     * The caller supplies the fallback returned when no folder has been stored.
     */
    public String getBackupFolder(String d)
    {
        return preferences.getString("backup_folder", d);
    }

    public void setEnterMainCount(int c)
    {
        editor.putInt("enter_main_count", c).apply();
    }

    /**
     * commit() writes synchronously on the calling thread, unlike the apply() setters.
     */
    public void setLastBackupCallLogs(long t){
        editor.putLong("last_backup_calllogs",t).commit();
    }

    public void setHasRate(boolean v){
        editor.putBoolean("has_rate",v).apply();
    }

    public int getLastBackupCallLogsCount()
    {
        return preferences.getInt("last_backup_calllogs_count", 0);
    }

    public String getBackupFolderUri(String c)
    {
        return preferences.getString("backup_folder_uri", c);
    }

    public void setLastBackupCallLogsCount(int t){
        editor.putInt("last_backup_calllogs_count",t).commit();
    }

    public void setLastInterstitialAdShowTime(long t){
        editor.putLong("LastInterstitialAdShowTime",t).commit();
    }

    public void setHasShowRate(boolean v){
        editor.putBoolean("has_show_rate",v).apply();
    }

    public long getLastBackupCallLogs()
    {
        return preferences.getLong("last_backup_calllogs", 0L);
    }

    public String getRootFolderUri(String c)
    {
        return preferences.getString("root_folder_uri", c);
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

    /**
     * Defaults to true, so the reminder shows until it is explicitly turned off.
     */
    public boolean getShowUploadRemind(){
        return preferences.getBoolean("show_upload_remind",true);
    }

    public int getVersionCode() {
        return preferences.getInt("version_code",0);
    }

    public boolean getHasRate(){
        return preferences.getBoolean("has_rate",false);
    }

    public boolean getHasShowRate(){
        return preferences.getBoolean("has_show_rate",false);
    }
}
