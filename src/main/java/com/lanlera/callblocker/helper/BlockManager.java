/*
 * Single access point for the black and white list table, the call log and the phone's contacts.
 * Each call goes to one of two DAOs or to the contact sources. Nearly every method catches any
 * exception, prints it and returns a sentinel instead: -1 for counts and writes, null for cursors
 * and the call record list, an empty list for list entries, or false. Adding to a list first
 * checks for an entry of the same type and deletes it. It then fills in a missing name from
 * contacts and inserts.
 */
package com.lanlera.callblocker.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanlera.callblocker.contacts.ContactNameResolver;
import com.lanlera.callblocker.contacts.ContactsCursorSource;
import com.lanlera.callblocker.data.dao.BlackWhiteDao;
import com.lanlera.callblocker.data.dao.CallLogDao;
import com.lanlera.callblocker.db.model.BaseListItem;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;
import com.lanlera.callblocker.db.model.CallRecord;
import com.lanlera.callblocker.db.model.Contact;
import com.lanlera.callblocker.util.SortKeyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockManager {
    private static BlockManager instance = null;
    private BlackWhiteDao blackWhiteDao = null;
    private CallLogDao callLogDao = null;
    private Context context = null;
    private ContactsCursorSource contactsSource = null;
    private ContactNameResolver nameResolver = null;

    private BlockManager(Context ctx) {
        this.context = ctx;
        this.blackWhiteDao = BlackWhiteDao.getInstance(this.context);
        this.callLogDao = CallLogDao.getInstance(this.context);
        this.contactsSource = new ContactsCursorSource(this.context);
        this.nameResolver = new ContactNameResolver(this.context);
    }

    /**
     * Synchronized so two threads cannot build two instances; only the first caller's Context is
     * used to build the DAOs and sources, and later ctx arguments are ignored.
     */
    public static synchronized BlockManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BlockManager(ctx);
        }
        return instance;
    }

    public int countLogs() {
        try {
            return this.callLogDao.count();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The number's stored list type: 1 means blacklisted, 0 whitelisted; -1 when it is on neither
     * list or on error.
     */
    public int getNumberType(String phoneNumber) {
        try {
            return this.blackWhiteDao.getNumberType(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int countEntriesOfType(int type) {
        try {
            return this.blackWhiteDao.countByType(type);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Prefers the contacts source count; if that throws it falls back to the list table count, and
     * returns -1 only when both throw. Unlike the other wrappers it prints nothing.
     */
    public int countAll() {
        try {
            return this.contactsSource.getCount();
        } catch (Exception e) {
            try {
                return this.blackWhiteDao.count();
            } catch (Exception e1) {
                return -1;
            }
        }
    }

    public int countCallsByState(int state) {
        try {
            return this.callLogDao.countByState(state);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int updateCallState(int state, long id) {
        try {
            return this.callLogDao.updateState(state, id);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int deleteCallRecord(long id) {
        try {
            return this.callLogDao.delete(id);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Both checks go through getNumberType, so an error while reading counts as not listed: -1
     * makes each of them false.
     */
    public boolean isBlacklisted(String phoneNumber) {
        int type = getNumberType(phoneNumber);
        if (type == 1) {
            return true;
        }
        return false;
    }

    public boolean isWhitelisted(String phoneNumber) {
        int type = getNumberType(phoneNumber);
        if (type == 0) {
            return true;
        }
        return false;
    }

    public int deleteNumber(String phoneNumber) {
        try {
            return this.blackWhiteDao.delete(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Parameters arrive as number, then name, then type, but the DAO receives type before name;
     * keep both orders in mind when changing either signature.
     */
    public long insertEntry(long rowId, String phoneNumber, String name, int entryType) {
        try {
            return this.blackWhiteDao.insertEntry(rowId, phoneNumber, entryType, name);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public long insertCallRecord(CallRecord record) {
        try {
            return this.callLogDao.insert(record);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public Cursor queryContacts() {
        try {
            return this.nameResolver.queryContacts();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads every row of the contacts query into Contact objects and keeps only the first row for
     * each number: rows with numbers A, B, A give two contacts, A and B, with A's name and id
     * taken from its first row. A null cursor gives an empty list. A non-numeric _id makes
     * Long.parseLong throw out of the method, though the finally block still closes the cursor.
     */
    public List<Contact> loadContacts() {
        List<Contact> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryContacts();
            Map<String, String> phoneMap = new HashMap<>();
            if (cursor == null) {
                return list;
            }
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                    String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                    String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
                    String contactId = cursor.getString(cursor.getColumnIndex("_id"));
                    if (!phoneMap.containsKey(number)) {
                        Contact contact = new Contact();
                        contact.setNumber(number);
                        contact.setName(displayName);
                        contact.setSortKey(sortKey);
                        contact.setInitial(SortKeyHelper.getInitial(sortKey));
                        contact.setId(Long.parseLong(contactId));
                        list.add(contact);
                        phoneMap.put(number, number);
                    }
                }
            }
            phoneMap.clear();
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gives the empty string for a null or empty number and when the resolver throws; otherwise
     * the resolver's result is returned as is.
     */
    public String lookupName(String phoneNumber) {
        String str = "";
        if (TextUtils.isEmpty(phoneNumber)) {
            return str;
        }
        try {
            return this.nameResolver.findName(phoneNumber);
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * There is no try block here, so any exception from the resolver reaches the caller.
     */
    public boolean isContact(String number) {
        return this.nameResolver.isContact(number);
    }

    /**
     * Replaces each record's name in place with the one stored in the list table, but only when
     * that name is non-empty and differs from the number itself. A failed lookup leaves that
     * record's name unchanged and the loop goes on. A failure elsewhere is dropped silently, and
     * endTransaction runs on every path.
     */
    private List<CallRecord> updateNames(List<CallRecord> list) {
        try {
            this.blackWhiteDao.beginTransaction();
            for (BaseListItem item : list) {
                String number = item.getNumber();
                String newName = null;
                try {
                    newName = this.blackWhiteDao.findName(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(newName) && !newName.equals(number)) {
                    item.setName(newName);
                }
            }
            this.blackWhiteDao.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            this.blackWhiteDao.endTransaction();
        }
        return list;
    }

    /**
     * Names are fixed up in place, so the DAO's list is returned directly; null means an exception
     * escaped the query or the name pass.
     */
    public List<CallRecord> loadCallRecords() {
        try {
            List<CallRecord> list = this.callLogDao.queryAll();
            updateNames(list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<BlackWhiteListModel> getEntries(int type) {
        try {
            return this.blackWhiteDao.queryList(type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Stable partition: entries with a name keep their order and come first, then unnamed ones in
     * their order; for x (no name), y "Ann", z "Bob" the result is y, z, x. A null name counts as
     * unnamed.
     */
    public List<BlackWhiteListModel> sortNamedFirst(List<BlackWhiteListModel> list) {
        List<BlackWhiteListModel> namedList = new ArrayList<>();
        List<BlackWhiteListModel> numberList = new ArrayList<>();
        String name = "";
        for (BlackWhiteListModel item : list) {
            name = item.getName();
            if (TextUtils.isEmpty(name)) {
                numberList.add(item);
            } else {
                namedList.add(item);
            }
        }
        namedList.addAll(numberList);
        return namedList;
    }

    /**
     * Only an entry already on the list matching the item's type is deleted first, so re-adding a
     * number replaces its row; a number on the other list is not deleted first. A missing name is
     * looked up in contacts and stored as the empty string when none is found. A null item returns
     * false.
     */
    public boolean addToList(BlackWhiteListModel item) {
        if (item == null) {
            return false;
        }
        boolean alreadyExists = false;
        if (1 == item.getType()) {
            alreadyExists = isBlacklisted(item.getNumber());
        } else {
            alreadyExists = isWhitelisted(item.getNumber());
        }
        if (alreadyExists) {
            deleteNumber(item.getNumber());
        }
        String name = "";
        String finalName = "";
        if (TextUtils.isEmpty(item.getName())) {
            name = lookupName(item.getNumber());
        } else {
            name = item.getName();
        }
        if (!TextUtils.isEmpty(name)) {
            finalName = name;
        } else {
            finalName = "";
        }
        return insertRow(item.getNumber(), finalName, item.getType());
    }

    /**
     * True only for a row id above zero, so a DAO result of 0 or -1 and any exception all give
     * false.
     */
    public boolean insertRow(String number, String name, int type) {
        long rowId = -1;
        try {
            rowId = this.blackWhiteDao.insert(name, number, type);
            if (rowId > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts rows of one type through a cursor; a null cursor or an Exception gives 0 rather than
     * -1, and the cursor is closed on every path, including Throwables that are rethrown.
     */
    public int countRows(int type) {
        Cursor cursor = null;
        try {
            cursor = this.blackWhiteDao.queryByType(type);
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Returns the source's cursor without closing it, so the caller owns it and must close it.
     */
    public Cursor getContactCursor() {
        return this.contactsSource.query();
    }
}
