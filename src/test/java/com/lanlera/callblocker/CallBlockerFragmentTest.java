/*
 * Checks that the blocker screen saves its mode choice and its anonymous-call box. It picks the
 * third mode from the dialog and ticks the box. It then reopens the blocker tab so a new fragment
 * reads the saved values, and compares the shown label, the stored mode and the box.
 */
package com.lanlera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.backup.calllogs.R;
import com.lanlera.calllog.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerFragmentTest {
    @Test
    public void modeDialogAndAnonymousBoxAreStored() throws Exception {
        SplashActivity splash = BlackListActivityTest.startBlocker();
        // Opens the mode dialog. The next line picks list position 2, so the label expected below
        // is entry 2 of block_model_list.
        splash.findViewById(R.id.blockModel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((CheckBox) splash.findViewById(R.id.checkBoxAnony)).performClick();

        // A new fragment reads back what was stored.
        splash.findViewById(R.id.tabBlocker).performClick();
        // Runs the fragment swap that the tab click posted, before the new fragment's views are
        // looked up.
        shadowOf(splash.getMainLooper()).idle();
        String mode = splash.getResources().getStringArray(R.array.block_model_list)[2];
        assertEquals(mode, ((TextView) splash.findViewById(R.id.tvModel)).getText().toString());
        assertEquals(2, BlockerPrefs.getInstance(splash).getBlockModel());
        assertTrue(((CheckBox) splash.findViewById(R.id.checkBoxAnony)).isChecked());
    }
}
