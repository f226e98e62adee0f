/*
 * Checks the reminder the app opens after a call. Each test writes a call row into the stub call
 * log provider, takes the activity intent that the service's call-log observer started, and builds
 * CallRemindDialog from it. setUp resets the singletons and empties CallLogMonitor's static
 * listener list by reflection, so listeners left from an earlier test in the same process are
 * dropped. It then registers the provider before creating the service.
 */
package com.lanlera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.lanlera.TestSupport;
import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.data.dao.BlackWhiteDao;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.callblocker.ui.activity.BlackListActivity;
import com.lanlera.callblocker.ui.activity.CallRemindDialog;
import com.lanlera.stubs.CallLogProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallRemindDialogTest {
    private Application app;
    private CallBlockerService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearSingletons(BlockManager.class, BlackWhiteDao.class, CallLogMonitor.class);
        Field listeners = CallLogMonitor.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        // Set up before the service below, so the provider is in place when the service is
        // created.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        service = Robolectric.buildService(CallBlockerService.class).create().get();
    }

    /** A new call in the call log, as the phone writes it; returns the activity it started. */
    private Intent newCall(String number, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        // NEW=1 with DURATION=0 makes the row an unseen call that was not talked through.
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.DURATION, 0);
        // A fixed time in epoch milliseconds; the first test expects its shown date to contain
        // 2023-11-14.
        values.put(CallLog.Calls.DATE, 1699963200000L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // Null when the insert started no activity, which the white-list case below relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(CallRemindDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void missedCallOpensTheReminder() {
        // Command 5 registers the call log observer again; a call still opens one reminder.
        service.onStartCommand(new Intent().putExtra(CallBlockerService.EXTRA_COMMAND, 5), 0, 1);
        Intent intent = newCall("5551234567", "Alice", CallLog.Calls.MISSED_TYPE);
        assertEquals(CallRemindDialog.class.getName(), intent.getComponent().getClassName());
        // Only one activity was started, even though the observer was registered a second time.
        assertNull(shadowOf(app).getNextStartedActivity());
        CallRemindDialog dialog = Robolectric.buildActivity(CallRemindDialog.class, intent).setup().get();
        // The cached name is shown in place of the number when the row has one.
        assertEquals("Alice", text(dialog, R.id.tvNumber));
        assertEquals(app.getString(R.string.missed_call), text(dialog, R.id.tvType));
        assertTrue(text(dialog, R.id.tvTime).contains("2023-11-14"));
        // For this named missed call the add button is hidden; for the unnamed incoming call below
        // it is clickable.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnAdd).getVisibility());
        dialog.findViewById(R.id.imgClose).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void unansweredUnknownCallCanBeBlackListed() {
        Intent intent = newCall("5559998888", null, CallLog.Calls.INCOMING_TYPE);
        CallRemindDialog dialog = Robolectric.buildActivity(CallRemindDialog.class, intent).setup().get();
        // With no cached name, the number itself is shown.
        assertEquals("5559998888", text(dialog, R.id.tvNumber));
        // Adding puts the number on the black list, opens BlackListActivity and closes the
        // reminder.
        dialog.findViewById(R.id.btnAdd).performClick();
        assertTrue(BlockManager.getInstance(app).isBlacklisted("5559998888"));
        assertEquals(BlackListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());

        BlackWhiteListModel white = new BlackWhiteListModel();
        white.setNumber("5550001111");
        white.setType(0);
        BlockManager.getInstance(app).addToList(white);
        // A call from a white-listed number starts no reminder.
        assertNull(newCall("5550001111", null, CallLog.Calls.INCOMING_TYPE));
    }
}
