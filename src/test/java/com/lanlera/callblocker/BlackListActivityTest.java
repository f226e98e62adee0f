/*
 * Robolectric tests for the call blocker's black and white list screens, reached from the splash
 * screen's blocker tab. startBlocker clears the blocker singletons and registers stub contacts and
 * call log providers. open clicks a list row on the fragment and builds the BlackListActivity that
 * the click started, and addByHand fills in and confirms the manual entry dialog. The tests read
 * back the list adapter's models and the count labels on the splash screen, checked after each
 * change without going back to it.
 */
package com.lanlera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.TestSupport;
import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.data.dao.BlackWhiteDao;
import com.lanlera.callblocker.data.dao.CallLogDao;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.callblocker.ui.activity.BlackListActivity;
import com.lanlera.calllog.SplashActivity;
import com.lanlera.stubs.CallLogProvider;
import com.lanlera.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {
    /** Fresh singletons and providers, then the splash screen showing CallBlockerFragment. */
    static SplashActivity startBlocker() throws Exception {
        // Cleared before any activity is built, so BlockManager, the DAOs and BlockerPrefs are
        // created again for this test's application.
        TestSupport.clearSingletons(BlockManager.class, BlackWhiteDao.class, CallLogDao.class, BlockerPrefs.class);
        // These are the authorities of the ContactsContract and CallLog URIs, so the app's queries
        // and the test's inserts reach the stubs.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        // A saved state skips the first screen (call log backup), which is not tested here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup(new Bundle()).get();
        splash.findViewById(R.id.tabBlocker).performClick();
        // Idling commits the fragment transaction, so the blocker's rows exist before open clicks
        // them.
        shadowOf(splash.getMainLooper()).idle();
        return splash;
    }

    /** Clicks the fragment's black or white list row and starts the activity it asks for. */
    private static BlackListActivity open(SplashActivity splash, int row) {
        splash.findViewById(row).performClick();
        return Robolectric.buildActivity(BlackListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog click(BlackListActivity list, int button) {
        list.findViewById(button).performClick();
        // The dialog the button just opened, read as the latest one Robolectric recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * names picks the model's name or its number, in adapter order.
     */
    private static List<String> shown(BlackListActivity list, boolean names) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = ((ListView) list.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            BlackWhiteListModel item = (BlackWhiteListModel) adapter.getItem(i);
            out.add(names ? item.getName() : item.getNumber());
        }
        return out;
    }

    private static void addByHand(BlackListActivity list, String number) {
        AlertDialog dialog = click(list, R.id.btnAddByHand);
        ((EditText) dialog.findViewById(R.id.etAddress)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the list and the count label update after the confirm.
        shadowOf(list.getMainLooper()).idle();
    }

    @Test
    public void addByHandShowsInListAndCountThenRemoves() throws Exception {
        SplashActivity splash = startBlocker();
        BlackListActivity list = open(splash, R.id.blackList);
        TextView count = splash.findViewById(R.id.tvBlack);
        addByHand(list, "+1 555-123-4567");
        assertEquals(List.of("+1 555-123-4567"), shown(list, false));
        // The label text ends with a space after the count.
        assertEquals("Black list (1) ", count.getText().toString());

        // The same number written otherwise replaces the entry.
        addByHand(list, "5551234567");
        // Only the newer spelling remains, and the count stays at 1.
        assertEquals(List.of("5551234567"), shown(list, false));
        assertEquals("Black list (1) ", count.getText().toString());

        ListView listView = list.findViewById(R.id.listView);
        // A long click on row 0 asks for removal, and the positive button confirms it.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(list.getMainLooper()).idle();
        assertEquals(List.of(), shown(list, false));
        assertEquals("Black list (0) ", count.getText().toString());
    }

    @Test
    public void addsContactsAndCallLogNumberToWhiteListWithNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before startBlocker builds the screens, since the contact and call log pickers
        // read both providers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        SplashActivity splash = startBlocker();
        String[][] people = {{"Bob", "+44 20 7946 0001"}, {"Alice", "555-0100"}, {"Carol", "+1 (555) 987-6543"}};
        for (String[] p : people) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, p[0]);
            // The sort key is the name, so the contacts picker orders people by name.
            values.put(Phone.SORT_KEY_PRIMARY, p[0]);
            values.put(Phone.NUMBER, p[1]);
            app.getContentResolver().insert(Phone.CONTENT_URI, values);
        }
        ContentValues call = new ContentValues();
        // Carol's number without +1 and punctuation; the white list later shows it with her
        // contact name.
        call.put(CallLog.Calls.NUMBER, "5559876543");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        BlackListActivity list = open(splash, R.id.whiteList);

        ContentValues nameless = new ContentValues();
        nameless.put(Phone.NUMBER, "555-0199");
        // This contact is inserted only after the list screen opened, yet it appears in the
        // picker, which queries when its button is clicked.
        app.getContentResolver().insert(Phone.CONTENT_URI, nameless);
        AlertDialog dialog = click(list, R.id.btnAddFromContacts);
        // The picker's ListView is the first child of the AlertDialog's custom view frame.
        ListView contacts = (ListView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The contact with no name (no sort key, so first) shows its number, also in a recycled row.
        View row = contacts.getAdapter().getView(1, null, contacts);
        // The row was first built for position 1, so the check shows that a recycled view's name
        // is replaced, not kept.
        contacts.getAdapter().getView(0, row, contacts);
        assertEquals("555-0199", ((TextView) row.findViewById(R.id.text_contacts_name)).getText().toString());
        // Positions 1 and 2 are Alice and Bob; the nameless contact at position 0 is left out.
        for (int i = 1; i < 3; i++) {
            contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(list.getMainLooper()).idle();

        // Row 0 of the call log dialog is the single missed call.
        click(list, R.id.btnAddFromCallLog).getListView().performItemClick(null, 0, 0);
        shadowOf(list.getMainLooper()).idle();
        assertEquals(List.of("Alice", "Bob", "Carol"), shown(list, true));
        // Carol's entry keeps the call log's spelling of the number but takes the name of the
        // matching contact.
        assertEquals(List.of("555-0100", "+44 20 7946 0001", "5559876543"), shown(list, false));
        assertEquals("White list (3) ", ((TextView) splash.findViewById(R.id.tvWhite)).getText().toString());
    }
}
