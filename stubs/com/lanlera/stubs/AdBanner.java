package com.lanlera.stubs;

import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service, which is not rebuilt: it takes the ad unit id and shows nothing.
 */
public class AdBanner {
    public static void load(View screen, String adUnitId) {
        Log.d("AdBanner", "no ad for unit " + adUnitId);
    }
}
