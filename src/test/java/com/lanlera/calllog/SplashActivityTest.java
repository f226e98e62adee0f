/*
 * Opens SplashActivity over stub call log and contacts providers with native graphics, and waits
 * until the call count is filled in. It dumps the visible text and a picture of the window. It
 * then checks the first fragment and the permissions requested, that each tab swaps the fragment
 * in R.id.content, and that the FTP button starts FTPServerActivity.
 */
package com.lanlera.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlera.TestSupport;
import com.lanlera.backup.calllogs.CallLogsFragment;
import com.lanlera.backup.calllogs.R;
import com.lanlera.backup.swiftp.gui.FTPServerActivity;
import com.lanlera.callblocker.ui.activity.BlockedCallsFragment;
import com.lanlera.callblocker.ui.activity.CallBlockerFragment;
import com.lanlera.stubs.CallLogProvider;
import com.lanlera.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: the launcher activity as the phone opens it. Run alone, it is also the app's
 * launcher here: it prints what the screen shows and saves it as target/splash.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    /**
     * Walks the view tree depth-first and appends each non-empty TextView text on its own line, so
     * button labels appear too. A view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startsOnTheCallLogScreenAndSwitchesScreens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // visible() attaches and lays out the window, so the decor view has the width and height
        // the bitmap below is sized from.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        // The count fills in later, so the dump waits for it instead of printing the screen before
        // it loads.
        TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.currentCount)).length() > 0);
        View screen = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        print(screen, shown);
        System.out.print(shown);
        // With NATIVE graphics mode, drawing into this ARGB_8888 bitmap produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory is missing; an existing splash.png is
        // overwritten.
        try (FileOutputStream png = new FileOutputStream("target/splash.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CallLogsFragment);
        // The comparison is of ordered lists, so the permissions must be requested in exactly this
        // order.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(activity.findViewById(R.id.mBackupButton).isShown());

        // Each tab click posts a fragment swap, which runs only when the looper is idled before
        // the check.
        activity.findViewById(R.id.tabBlocker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CallBlockerFragment);
        activity.findViewById(R.id.tabBlocked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BlockedCallsFragment);
        activity.findViewById(R.id.btnFtp).performClick();
        assertEquals(FTPServerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
