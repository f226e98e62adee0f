/*
 * Stores the call blocker's two settings, the block model number and whether calls without a
 * number are blocked, in one private SharedPreferences file reached through a single shared
 * instance.
 */
package com.lanlera.callblocker;

import android.content.Context;
import android.content.SharedPreferences;

public class BlockerPrefs {
  private static BlockerPrefs instance = null;
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  private BlockerPrefs(Context context) {
    prefs = context.getSharedPreferences("CallBlockerPref", Context.MODE_PRIVATE);
    editor = prefs.edit();
  }

  /**
   * The context of the first call creates the instance, and contexts passed later are ignored.
   */
  public synchronized static BlockerPrefs getInstance(Context context) {
    if (instance == null) {
      instance = new BlockerPrefs(context);
    }
    return instance;
  }

  public void setBlockModel(int model) {
    editor.putInt("block_model", model).commit();
  }

  public void setBlockAnonymous(boolean block) {
    editor.putBoolean("block_anonymous", block).commit();
  }

  public boolean isBlockAnonymous() {
    return prefs.getBoolean("block_anonymous", false);
  }

  public int getBlockModel() {
    return prefs.getInt("block_model", 0);
  }
}
