/*
 * Robolectric tests drive the call log backup screen of SplashActivity end to end. Calls go into a
 * stub call log provider, then the backup, send, delete, restore, delete-backups and view buttons
 * are clicked and their dialogs answered. The helpers chain these steps: nameBackup types a name
 * and confirms it, backup also answers the overwrite question and waits for completion, and pick
 * follows a button through a real MyFileManager activity and hands its result back to the splash
 * screen. Each test starts from cleared CallLogHelper and AppPreferences singletons and a newly
 * registered provider. Background work is awaited with waitFor, which idles the main looper
 * between checks.
 */
package com.lanlera.backup.calllogs;

import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static android.provider.CallLog.Calls.OUTGOING_TYPE;
import static com.lanlera.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.TestSupport;
import com.lanlera.backup.AppPreferences;
import com.lanlera.backup.BackupUtils;
import com.lanlera.backup.MyFileManager;
import com.lanlera.backup.print.CallLogPrinter;
import com.lanlera.calllog.SplashActivity;
import com.lanlera.stubs.CallLogProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CallLogBackupTest {
    /**
     * The Robolectric application: its content resolver reaches the stub provider registered in
     * setUp, and start grants permissions on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; every helper below clicks and reads views of this activity, so start must run
     * before them.
     */
    private SplashActivity main;

    @Before
    public void setUp() throws Exception {
        // Cleared before start builds the activity, so the helpers are created again against this
        // test's application.
        TestSupport.clearSingletons(CallLogHelper.class, AppPreferences.class);
        // CallLog.Calls.CONTENT_URI uses the call_log authority, so the test's inserts and the
        // app's queries both reach this stub.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
    }

    /**
     * With granted false nothing is granted, so the backup button asks for permissions instead of
     * opening its dialog; a later call builds a new activity and replaces main.
     */
    private void start(boolean granted) {
        if (granted) {
            // These four permissions match the four that the backup button requests when they are
            // missing, as the first test asserts.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS);
        }
        // setup runs create, start and resume with no saved state, so onCreate shows
        // CallLogsFragment, the backup screen these tests use.
        main = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Every call is stored with NEW set to 1, which the parsed backup later reports as isNew 1.
     */
    private void addCall(String number, String name, int type, long date, long duration) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.NEW, 1);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    private int count() {
        return CallLogHelper.getInstance(app).getLogCount();
    }

    /**
     * The latest dialog Robolectric saw shown, which may already be dismissed.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A view that the dialog or view lacks reads as an empty string, so a wait on text that is not
     * shown yet stays false instead of throwing.
     */
    private static String text(Object parent, int id) {
        View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, such as the next dialog or the
        // start of background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms whatever name is typed and does not wait for the result, so it also serves the
     * blank-name check.
     */
    private void nameBackup(String name) {
        main.findViewById(R.id.mBackupButton).performClick();
        ((EditText) dialog().findViewById(R.id.edit_filename)).setText(name);
        ok();
    }

    /** Backs up under the name, answering yes to the overwrite question, and waits for the completion dialog. */
    private File backup(String name) throws InterruptedException {
        // The file is checked before clicking, because only a name that already exists brings the
        // overwrite question that the second ok answers.
        File file = new File(BackupUtils.getBackupFolder(app, 2), name + ".xml");
        boolean exists = file.exists();
        nameBackup(name);
        if (exists) {
            ok();
        }
        // The completion text only has to begin with the completed string, so the rest of the
        // message may vary.
        waitFor(() -> text(dialog(), R.id.text).startsWith(app.getString(R.string.calllogs_backup_completed)));
        return file;
    }

    /** Clicks a button of the backup screen, taps (or checks) a row of MyFileManager and hands its result back. */
    private void pick(int button, int row) {
        // The button starts MyFileManager for a result; the recorded intent both launches it here
        // by hand and keys the result fed back below.
        main.findViewById(button).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        MyFileManager files = Robolectric.buildActivity(MyFileManager.class, request).setup().get();
        ((ListView) files.findViewById(android.R.id.list)).performItemClick(null, row, row);
        if (button == R.id.mDeleteBackupsButton) {
            files.findViewById(R.id.btnOk).performClick();
        }
        // Delivers the file manager's result code and intent to main, as Android would once it
        // finished.
        shadowOf(main).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    private void assertSent(File file) throws Exception {
        // The started intent carries the real send intent under EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be named after the backup and open through the content resolver to
        // exactly the file's length, so the shared file is the one written.
        assertEquals(file.getName(), stream.getLastPathSegment());
        assertEquals(file.length(), app.getContentResolver().openAssetFileDescriptor(stream, "r").getLength());
    }

    @Test
    public void backupWritesTheCallLogAndSendsIt() throws Exception {
        // The name holds a quote, an ampersand and angle brackets, which the XML backup must
        // escape and parse back unchanged.
        addCall("+44 20 7946 0018", "Ann \"A\" & <Co>", INCOMING_TYPE, 1000000L, 65);
        addCall("555-0100", "Bob", MISSED_TYPE, 2000000L, 0);
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds.
        addCall("12345", "Cy", OUTGOING_TYPE, 3000000L, 3725);
        start(false);
        main.findViewById(R.id.mBackupButton).performClick();
        // Without permissions no dialog opens; the four permissions are requested instead.
        assertNull(dialog());
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        start(true);
        // A blank name is refused with a toast, and no backup is written.
        nameBackup(" ");
        assertEquals(app.getString(R.string.filename_empty), ShadowToast.getTextOfLatestToast());

        // Backing up mylogs twice sends the third call through the overwrite question; work adds a
        // second file to the folder.
        File file = backup("mylogs");
        backup("work");
        backup("mylogs");
        StringBuilder parsed = new StringBuilder();
        CallLogHelper.getInstance(app).parseXml(new FileInputStream(file), new CallLogHelper.CallLogCallback() {
            public void onEntry(CallLogHelper.CallLogEntry e) {
                parsed.append(e.number + "|" + e.name + "|" + e.type + "|" + e.date + "|" + e.duration + "|" + e.isNew + ";");
            }

            public void onFinished() {
            }
        });
        // Entries come back newest first, dates 3000000, 2000000 and 1000000, with types 2, 3 and
        // 1 for outgoing, missed and incoming.
        assertEquals("12345|Cy|2|3000000|3725|1;555-0100|Bob|3|2000000|0|1;"
                + "+44 20 7946 0018|Ann \"A\" & <Co>|1|1000000|65|1;", parsed.toString());
        // Three calls were inserted, so the last backup line reports 3.
        assertTrue(text(main.findViewById(R.id.content), R.id.lastBackupText).startsWith("Last backup: 3 calls"));

        assertEquals("Backup completed. Send the backup somewhere safe, such as your email.", text(dialog(), R.id.text));
        // btnOthers on the completion dialog sends the file just written.
        dialog().findViewById(R.id.btnOthers).performClick();
        assertSent(file);
        // The second assertSent shows that row 0 of the file list is mylogs.xml, ahead of
        // work.xml.
        pick(R.id.mSendButton, 0);
        assertSent(file);
    }

    @Test
    public void deleteEmptiesTheCallLogAndRestoreBringsItBackOnce() throws Exception {
        addCall("555-0100", "Bob", MISSED_TYPE, 2000000L, 0);
        addCall("12345", "Cy", OUTGOING_TYPE, 3000000L, 3725);
        start(true);
        backup("mylogs");

        // The two ok clicks answer two dialogs in turn before the call log is emptied.
        main.findViewById(R.id.mDeleteButton).performClick();
        ok();
        ok();
        // The count line ends in ": 0" only after the background delete has refreshed the
        // fragment.
        waitFor(() -> text(main.findViewById(R.id.content), R.id.currentCount).endsWith(": 0"));
        assertEquals(0, count());

        String done = app.getString(R.string.calllogs_restore_completed);
        // Only mylogs.xml exists in this test, so row 0 restores its two calls.
        pick(R.id.mRestoreButton, 0);
        waitFor(() -> text(dialog(), android.R.id.message).equals(done));
        assertEquals(2, count());
        assertTrue(text(main.findViewById(R.id.content), R.id.currentCount).endsWith(": 2"));

        Dialog first = dialog();
        pick(R.id.mRestoreButton, 0);
        // The wait needs a dialog other than the first, so it cannot pass on the old one; the
        // count staying at 2 shows entries already present are not added again.
        waitFor(() -> dialog() != first && text(dialog(), android.R.id.message).equals(done));
        assertEquals(2, count());

        // A backup cut off in its middle is reported as unreadable, not as restored.
        File broken = new File(BackupUtils.getBackupFolder(app, 2), "broken.xml");
        // The file stops inside the first log element's attributes, so the parser meets the end of
        // input before any closing tag.
        Files.writeString(broken.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<alllogs count=\"2\">\n\t<log number=\"1\"");
        // Row 0 is now broken.xml, listed ahead of mylogs.xml.
        pick(R.id.mRestoreButton, 0);
        waitFor(() -> app.getString(R.string.calllogs_read_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is gone, and the count of 2 shows no call was added.
        assertFalse(dialog().isShowing());
        assertEquals(2, count());
    }

    @Test
    public void deleteBackupsRemovesTheCheckedFiles() throws Exception {
        start(true);
        File a = new File(BackupUtils.getBackupFolder(app, 2), "a.xml");
        File b = new File(BackupUtils.getBackupFolder(app, 2), "b.xml");
        assertTrue(a.createNewFile() && b.createNewFile());
        // Row 0 is a.xml and row 1 is b.xml, so only b is checked and deleted.
        pick(R.id.mDeleteBackupsButton, 1);
        assertTrue(a.exists());
        assertFalse(b.exists());
    }

    @Test
    public void viewShowsOneRowPerNumberThenItsCallsAndPrints() throws Exception {
        // The two Ann numbers are written differently yet share one row, shown with the later
        // call's number and a count of 2.
        addCall("+44 20 7946 0018", "Ann", INCOMING_TYPE, 1000000L, 65);
        addCall("020 7946 0018", "Ann", MISSED_TYPE, 2000000L, 5);
        addCall("555-0100", "Bob", OUTGOING_TYPE, 3000000L, 3725);
        addCall("12345", "Cy", INCOMING_TYPE, 4000000L, 1);
        start(true);
        // The view button lists backups, so one has to exist; row 0 opens calls.xml.
        backup("calls");
        pick(R.id.mViewButton, 0);
        AllCallLogsActivity all = Robolectric.buildActivity(AllCallLogsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Robolectric's removeDialog forgets the waiting dialog without dismissing it.
        waitFor(() -> shadowOf(all).getLastShownDialogId() != null && shadowOf(all).getDialogById(R.string.waiting) == null);

        // Each row is built through the adapter's getView with no recycled view, reading the same
        // text views the list would show.
        ListView list = all.findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(text(row, R.id.conversation_name) + " " + text(row, R.id.conversation_number) + " " + text(row, R.id.conversation_items) + ";");
        }
        // Rows come newest first: Cy at 4000000, Bob at 3000000, then Ann's group, whose latest
        // call is at 2000000 and which holds two calls.
        assertEquals("Cy 12345 1;Bob 555-0100 1;Ann 020 7946 0018 2;", rows.toString());

        // Row 2 is Ann's group, and the click opens its calls.
        list.performItemClick(null, 2, 2);
        LogDetailsActivity details = Robolectric.buildActivity(LogDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView calls = details.findViewById(android.R.id.list);
        assertEquals(2, calls.getCount());
        int[] icons = {R.drawable.call_missed_voicecall, R.drawable.call_received_voicecall};
        // Durations read hours:minutes:seconds, so 5 s shows as 0:00:05 and 65 s as 0:01:05, with
        // the newer missed call first.
        String[] durations = {"0:00:05", "0:01:05"};
        for (int i = 0; i < 2; i++) {
            View item = calls.getAdapter().getView(i, null, calls);
            assertEquals(durations[i], text(item, R.id.durationTV));
            ImageView icon = item.findViewById(R.id.logTypeImage);
            // getCreatedFromResId tells which drawable resource the icon came from, so the missed
            // and received icons can be told apart.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        details.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        // Calling and texting both use the group's shown number, the 020 form.
        assertEquals(Intent.ACTION_DIAL + " tel:020 7946 0018", dial.getAction() + " " + dial.getDataString());
        details.findViewById(R.id.sendSms).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:020 7946 0018", sms.getAction() + " " + sms.getDataString());

        // Menu item id 1 on list position 1, Bob's row, dials that row's number.
        all.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        assertEquals("tel:555-0100", shadowOf(main).getNextStartedActivity().getDataString());

        // Both print menu items report the selection as handled.
        assertTrue(all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_print)));
        assertTrue(details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_print)));
        CallLogPrinter printer = new CallLogPrinter(all, AllCallLogsActivity.allCallLogs);
        printer.startPrint("all");
        // The array lets the anonymous callback hand the page count back; four calls give 2 + 4 ×
        // 4 = 18 lines, which is more than one page of 11.
        int[] pages = {0};
        // Laying out on an A7 page with no margins counts the pages without printing anything.
        printer.new PdfPrintAdapter(all).onLayout(null, new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A7).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        pages[0] = info.getPageCount();
                    }
                }, null);
        // 2 title lines and 4 per call, 11 lines to an A7 page.
        assertEquals(2, pages[0]);
    }
}
