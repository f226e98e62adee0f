/*
 * Drives the blocking service in Robolectric in two ways: through PHONE_STATE broadcasts, which
 * its receiver turns into service starts, or through the service's own command intents. It then
 * checks what the service stores, what it counts in its notification and what the blocked-calls
 * history shows. setUp resets the listed singletons through TestSupport so no instance carries
 * over between tests. A single ServiceController is built on the first command and reused, so a
 * ring and the hang-up after it reach the same service. After each start the main looper runs for
 * 50 ms of clock time.
 */
package com.lanlera.callblocker;

import static com.lanlera.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.TestSupport;
import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.data.dao.BlackWhiteDao;
import com.lanlera.callblocker.data.dao.CallLogDao;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.calllog.CallStateTracker;
import com.lanlera.calllog.SplashActivity;
import com.lanlera.stubs.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerServiceTest {
    private Application app;
    private BlockManager blockManager;
    /**
     * Null until the first command() builds it, then kept for the rest of the test.
     */
    private ServiceController<CallBlockerService> service;
    /**
     * Pre-incremented in command(), so the first start id is 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearSingletons(BlockManager.class, BlackWhiteDao.class, CallLogDao.class, BlockerPrefs.class,
                CallLogMonitor.class, CallStateTracker.class);
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the BlockManager is made below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        blockManager = BlockManager.getInstance(app);
    }

    /** A PHONE_STATE broadcast, then the service run with the intent its receiver started. */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast's receiver queued a service start while the looper idled; that intent is
        // replayed on the shared controller.
        command(shadowOf(app).getNextStartedService());
    }

    private void command(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(CallBlockerService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        // idleFor moves the looper clock 50 ms, so work posted with a delay up to that also runs
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Rings and hangs up through the service's own commands; true when a record was saved. */
    private boolean call(String number) {
        int before = blockManager.countLogs();
        // The ring (command 2) has to come before the hang-up (command 1) on the same service. A
        // save is seen only as a rise in countLogs between the two reads.
        command(CallBlockerService.createIntent(app, 2).putExtra(CallBlockerService.EXTRA_NUMBER, number));
        command(CallBlockerService.createIntent(app, 1).putExtra(CallBlockerService.EXTRA_NUMBER, number));
        return blockManager.countLogs() > before;
    }

    /**
     * Type 1 puts a number on the black list and 0 on the white list, as the tests below use them.
     */
    private void addToList(String number, int type) {
        BlackWhiteListModel model = new BlackWhiteListModel();
        model.setNumber(number);
        model.setType(type);
        assertTrue(blockManager.addToList(model));
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 123657 is the one whose text carries the blocked-call count, for example
        // "1 blocked calls".
        return shadowOf(manager).getNotification(123657).extras.getString(Notification.EXTRA_TEXT);
    }

    private ListView openHistory(SplashActivity activity) throws Exception {
        activity.findViewById(R.id.tabBlocked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        // The history fills later, so wait until it has either an adapter or visible empty-state
        // text.
        waitFor(() -> list.getAdapter() != null || activity.findViewById(R.id.tvEmpty).isShown());
        return list;
    }

    private Dialog openRecord(ListView list) {
        // The click needs a real row view, so row 0 is built from the adapter. The record's
        // options dialog is then the latest dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void blockedCallIsSavedCountedAndShownInHistory() throws Exception {
        // The stored number has no formatting, while the incoming one below is "+1 555-123-4567";
        // the test expects them to match.
        addToList("5551234567", 1);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ListView list = openHistory(activity);
        // History starts empty, so the count of 1 checked later comes from this call alone.
        assertEquals(0, list.getCount());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555-123-4567");
        Thread.sleep(2000); // the service times the ring with the wall clock
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+1 555-123-4567");
        // The hang-up after the blocked ring saves the record and raises the notification count.
        assertEquals("1 blocked calls", notificationText());
        waitFor(() -> list.getCount() == 1);
        // An outgoing call after the blocked one saves nothing.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+1 555-123-4567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+1 555-123-4567");
        assertEquals(1, blockManager.countLogs());

        Dialog options = openRecord(list);
        View row = list.getAdapter().getView(0, null, list);
        // Once the record has been opened, its unread mark is hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgReadType).getVisibility());
        // The address field shows the ring's length, 2 seconds from the sleep above, as h:mm:ss.
        assertEquals("0:00:02", ((TextView) row.findViewById(R.id.tvAddress)).getText().toString());
        options.dismiss();
        activity.findViewById(R.id.tabBlocker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the record was viewed and the history left, the notification count reads 0.
        assertEquals("0 blocked calls", notificationText());

        ListView reopened = openHistory(activity);
        // Deleting from the record's dialog empties the list, so its empty text is shown.
        openRecord(reopened).findViewById(R.id.tvDelete).performClick();
        TextView empty = activity.findViewById(R.id.tvEmpty);
        waitFor(() -> empty.isShown());
        assertEquals("No blocked calls yet.", empty.getText().toString());
        assertEquals(0, blockManager.countLogs());
    }

    @Test
    public void addingABlockedWhiteListNumberToTheBlackListAsksFirst() throws Exception {
        // In mode 3 a call from a white-listed number is still saved as blocked, which gives a
        // record to act on.
        BlockerPrefs.getInstance(app).setBlockModel(3);
        addToList("5550001111", 0);
        assertTrue(call("5550001111"));
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ListView list = openHistory(activity);
        waitFor(() -> list.getAdapter().getCount() == 1);

        openRecord(list).findViewById(R.id.tvAddBlack).performClick();
        // Accepting the first dialog only opens a second confirmation. The number stays off the
        // black list until that one is accepted too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(blockManager.isBlacklisted("5550001111"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blockManager.isBlacklisted("5550001111"));
        // Moving the number to the black list also takes it off the white list.
        assertFalse(blockManager.isWhitelisted("5550001111"));
    }

    @Test
    public void blockModesDecideWhichCallsAreBlocked() throws Exception {
        addToList("5550001111", 0);
        BlockerPrefs prefs = BlockerPrefs.getInstance(app);
        // Mode 1: the white-listed number gets through and an unlisted one is blocked.
        prefs.setBlockModel(1);
        assertFalse(call("5550001111"));
        assertTrue(call("5559998888"));
        // Mode 4 lets the same unlisted number through.
        prefs.setBlockModel(4);
        assertFalse(call("5559998888"));
        // Mode 2 looks up contacts. The stub stores 555-0100 as digits 5550100, and its lookup
        // compares the last 7 digits, so the call from 5550100 passes while a stranger's is
        // blocked.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ContentValues contact = new ContentValues();
        contact.put(Phone.NUMBER, "555-0100");
        app.getContentResolver().insert(Phone.CONTENT_URI, contact);
        prefs.setBlockModel(2);
        assertFalse(call("5550100"));
        assertTrue(call("5559998888"));

        prefs.setBlockModel(0);
        // callResult is private, so it is read and reset to 0 by reflection. With mode 0, a null
        // number leaves it at 0 until anonymous blocking is turned on; then the same call sets it
        // to CALL_NOT_ENDED.
        Field result = CallStateTracker.class.getDeclaredField("callResult");
        result.setAccessible(true);
        result.setInt(CallStateTracker.getInstance(app), 0);
        call(null);
        assertEquals(0, result.getInt(CallStateTracker.getInstance(app)));
        prefs.setBlockAnonymous(true);
        call(null);
        assertEquals(CallStateTracker.CALL_NOT_ENDED, result.getInt(CallStateTracker.getInstance(app)));
    }
}
