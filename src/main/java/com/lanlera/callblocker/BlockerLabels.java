package com.lanlera.callblocker;

import android.content.Context;

import com.lanlera.backup.calllogs.R;

/**
 * Texts shown for the call blocker's settings.
 */
public class BlockerLabels {
  /** The stored block mode's entry of block_model_list. */
  public static String getBlockModelName(Context context) {
    // The stored block mode is used as an index into block_model_list, so every mode needs an
    // entry there.
    return context.getResources().getStringArray(R.array.block_model_list)[BlockerPrefs.getInstance(context).getBlockModel()];
  }
}
