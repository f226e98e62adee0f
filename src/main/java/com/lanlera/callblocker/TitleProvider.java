package com.lanlera.callblocker;

import android.content.Context;

import com.lanlera.backup.calllogs.R;

/**
 * Title of the call blocker's status notification.
 */
public class TitleProvider {
  /**
   * Always the app name; the context is not used.
   */
  public static int getTitleRes(Context context) {
    return R.string.app_name;
  }
}
