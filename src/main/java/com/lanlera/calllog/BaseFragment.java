/*
 * Gives each main screen the context it is attached to and two ad helpers, both of which pass the
 * view and ad unit id to AdBanner.load.
 */
package com.lanlera.calllog;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanlera.stubs.AdBanner;

/**
 * Base of the three main screens.
 */
public class BaseFragment extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // context stays null until the fragment is attached, so subclasses can only use it from
        // onAttach onward.
        this.context = context;
    }

    protected void loadAd(View view, String adUnitId) {
        AdBanner.load(view, adUnitId);
    }

    protected void loadBannerAd(View view, String adUnitId) {
        AdBanner.load(view, adUnitId);
    }
}
