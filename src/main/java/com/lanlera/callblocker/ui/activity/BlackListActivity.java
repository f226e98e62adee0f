/*
 * Shows one black or white list and edits it through BlockManager. loadList reads the entries of
 * listType, orders them with sortNamedFirst and builds the adapter from that same list, so a row's
 * position also indexes entries. Each way of adding builds a BlackWhiteListModel through add, then
 * calls onListChanged, which reloads and posts the event. The contacts and call-log pickers first
 * check their permission; when it is missing they request it and return without opening.
 */
package com.lanlera.callblocker.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.db.model.Contact;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.callblocker.helper.CallUtils;
import com.lanlera.calllog.CallAddedEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One list, black or white (extra list_type: 1 black, 0 white; black when absent): its entries,
 * adding numbers by hand, from contacts or from the call log, and removing one on a long press.
 * Every change posts CallAddedEvent so CallBlockerFragment refreshes its counts.
 */
public class BlackListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The BlockManager that every read and write of the lists goes through.
     */
    private BlockManager database;
    private List<BlackWhiteListModel> entries;
    private ListView listView;
    /**
     * Read once in onCreate. It decides the title, which entries load, the type given to added
     * numbers and which list a removal targets.
     */
    private int listType;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.black_list_activity);
        // Any value other than 1, not only 0, gives the white list title.
        this.listType = getIntent().getIntExtra("list_type", 1);
        setTitle(this.listType == 1 ? R.string.black_list : R.string.white_list);
        this.database = BlockManager.getInstance(this.context);
        this.listView = findViewById(R.id.listView);
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is valid in entries only because loadList builds the adapter from
                // this same list. Replacing one without the other would remove the wrong entry.
                BlackListActivity.this.showRemoveDialog(BlackListActivity.this.entries.get(i));
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
        findViewById(R.id.btnAddByHand).setOnClickListener(this);
        findViewById(R.id.btnAddFromContacts).setOnClickListener(this);
        findViewById(R.id.btnAddFromCallLog).setOnClickListener(this);
        // Runs after the listener and buttons are set, so the first load already has a working
        // long press.
        loadList();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnAddByHand) {
            showAddDialog();
        } else if (id == R.id.btnAddFromContacts) {
            showContactsDialog();
        } else if (id == R.id.btnAddFromCallLog) {
            showCallLogDialog();
        }
    }

    private void loadList() {
        // entries is replaced on every reload, and the long-press handler reads the new list.
        this.entries = this.database.sortNamedFirst(this.database.getEntries(this.listType));
        this.listView.setAdapter(new BlackWhiteListAdapter(this, this.entries, this));
    }

    private void onListChanged() {
        loadList();
        // The event is posted after the reload, so listeners only learn of changes that are
        // already stored.
        EventBus.getDefault().post(new CallAddedEvent());
    }

    /**
     * An empty name is filled from contacts by addToList.
     */
    private void add(String number, String name) {
        BlackWhiteListModel item = new BlackWhiteListModel();
        item.setNumber(number);
        item.setName(name);
        // The new item always takes the type of the list on screen, whichever picker produced it.
        item.setType(this.listType);
        this.database.addToList(item);
    }

    private void showAddDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.edit_view_layout, null);
        final EditText nameEdit = view.findViewById(R.id.etName);
        final EditText numberEdit = view.findViewById(R.id.etAddress);
        new AlertDialog.Builder(this).setTitle(R.string.add_by_hand).setView(view)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String number = numberEdit.getText().toString().trim();
                        // An empty or blank number closes the dialog without adding anything or
                        // posting the event. An empty name is still allowed.
                        if (!TextUtils.isEmpty(number)) {
                            BlackListActivity.this.add(number, nameEdit.getText().toString().trim());
                            BlackListActivity.this.onListChanged();
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /**
     * Tapping a row checks or unchecks it; OK adds the checked ones.
     */
    private void showContactsDialog() {
        if (!hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            askPermissions(Manifest.permission.READ_CONTACTS);
            return;
        }
        // Loaded once when the dialog opens; the adapter, the click handler and the OK handler all
        // index this same list.
        final List<Contact> contacts = this.database.loadContacts();
        // Holds the ids of the checked contacts. Because it is a set, each contact is added at
        // most once, however often it is tapped.
        final Set<Long> checked = new HashSet<>();
        ListView contactList = new ListView(this);
        contactList.setAdapter(new ContactsAdapter(this, contacts) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row shows this contact's state, not the last one's.
                view = super.getView(i, view, viewGroup);
                ((CheckBox) view.findViewById(R.id.checked_add)).setChecked(checked.contains(contacts.get(i).getId()));
                return view;
            }
        });
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Long contactId = contacts.get(i).getId();
                // remove returns false when the id was not checked yet, so the id is then added.
                // This makes each tap a toggle: tap once to check, tap again to uncheck.
                if (!checked.remove(contactId)) {
                    checked.add(contactId);
                }
                ((CheckBox) view.findViewById(R.id.checked_add)).setChecked(checked.contains(contactId));
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.add_from_contacts).setView(contactList)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Walks contacts in list order, not in tap order, so entries are added in
                        // the order the contacts are shown.
                        for (Contact contact : contacts) {
                            if (checked.contains(contact.getId())) {
                                BlackListActivity.this.add(contact.getNumber(), contact.getName());
                            }
                        }
                        // Also runs when nothing is checked, which only reloads the list and posts
                        // the event.
                        BlackListActivity.this.onListChanged();
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /**
     * Newest calls first; tapping one adds its number.
     */
    private void showCallLogDialog() {
        if (!hasPermission(this, Manifest.permission.READ_CALL_LOG)) {
            askPermissions(Manifest.permission.READ_CALL_LOG);
            return;
        }
        // The call-log cursor is handed to the adapter, which keeps it until the dialog is
        // dismissed.
        final CallLogAdapter adapter = new CallLogAdapter(this, getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null, CallLog.Calls.DATE + " DESC"), false);
        new AlertDialog.Builder(this).setTitle(R.string.add_from_calllog)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The item is read as a Cursor for row i, and the number is taken from its
                        // NUMBER column.
                        Cursor cursor = (Cursor) adapter.getItem(i);
                        // A null name leaves it to addToList to fill the name from contacts.
                        BlackListActivity.this.add(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)), null);
                        BlackListActivity.this.onListChanged();
                    }
                }).setNegativeButton(R.string.button_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Closes the call log cursor.
                        adapter.changeCursor(null);
                    }
                }).show();
    }

    private void showRemoveDialog(final BlackWhiteListModel item) {
        // The number is the dialog title so the user sees which entry will be removed.
        new AlertDialog.Builder(this).setTitle(item.getNumber())
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // removeFromList deletes from the white list for type 1 and from the black
                        // list otherwise, the reverse of list_type.
                        if (CallUtils.removeFromList(item, BlackListActivity.this.listType == 1 ? 0 : 1, BlackListActivity.this.database)) {
                            // The list is reloaded and the event posted only when removeFromList
                            // reports success.
                            BlackListActivity.this.onListChanged();
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }
}
