/*
 * Stores black and white list entries in one SQLite table reached through a single shared helper.
 * Every lookup, delete and insert passes the number through PhoneNumbers.last8DigitsReversed, so
 * rows are always compared by number_key and never by the number as typed. Reads come back as one
 * value, a count, a list of BlackWhiteListModel or a raw cursor. The three transaction methods let
 * a caller batch writes: beginTransaction first, setTransactionSuccessful once all writes have
 * worked, then endTransaction.
 */
package com.lanlera.callblocker.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlera.callblocker.PhoneNumbers;
import com.lanlera.callblocker.db.model.BlackWhiteListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The black and white lists, one table in their own database. Type 1 is black, 0 white. Numbers
 * are matched on their last 8 digits reversed (column number_key), so "+1 555-123-4567" and
 * "5551234567" are one number.
 */
public class BlackWhiteDao extends SQLiteOpenHelper {
    private static final String TABLE = "black_white_list";
    /**
     * The one helper every caller shares, so the whole app works on a single open database.
     */
    private static BlackWhiteDao instance;

    private BlackWhiteDao(Context context) {
        super(context, "black_white_list.db", null, 1);
    }

    /**
     * Synchronized so two threads calling at the same moment cannot each build a helper. Only the
     * context from the first call is used; later contexts are ignored.
     */
    public static synchronized BlackWhiteDao getInstance(Context context) {
        if (instance == null) {
            instance = new BlackWhiteDao(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no UNIQUE constraint, so the same number_key can be stored more than once,
        // even on both lists.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, "
                + "number_key TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 1 black, 0 white, -1 when the number is on neither list.
     */
    public int getNumberType(String number) {
        // The limit of "1" means that when several rows share a key, the first row SQLite returns
        // decides the type, and no order is given.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"type"}, "number_key = ?",
                new String[]{PhoneNumbers.last8DigitsReversed(number)}, null, null, null, "1");
        try {
            // An empty cursor means no row has this key, which gives -1.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public int countByType(int type) {
        // queryNumEntries returns a long; it is cast to int for the callers.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "type = ?",
                new String[]{String.valueOf(type)});
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * Returns the number of rows removed.
     */
    public int delete(String number) {
        // Removes every row with a matching key from both lists at once, so a number stored on
        // both lists loses both entries.
        return getWritableDatabase().delete(TABLE, "number_key = ?", new String[]{PhoneNumbers.last8DigitsReversed(number)});
    }

    /**
     * Inserts the entry under the given row id; returns the row id, or -1 on failure.
     */
    public long insertEntry(long rowId, String number, int type, String name) {
        ContentValues values = values(name, number, type);
        // With an explicit _id, SQLiteDatabase.insert returns -1 when a row with that id already
        // exists, instead of adding a second one.
        values.put("_id", rowId);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public long insert(String name, String number, int type) {
        // No _id is given here, so SQLite assigns the next one and insert returns it.
        return getWritableDatabase().insert(TABLE, null, values(name, number, type));
    }

    private ContentValues values(String name, String number, int type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        // The key is stored next to the raw number so that later queries compare keys, while the
        // list still shows the number as it was entered.
        values.put("number_key", PhoneNumbers.last8DigitsReversed(number));
        values.put("type", type);
        return values;
    }

    /**
     * The stored name of the number, or null when it is on neither list.
     */
    public String findName(String number) {
        // Same single-row lookup as getNumberType. A row whose name column is null also yields
        // null, so null alone does not prove the number is on neither list.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name"}, "number_key = ?",
                new String[]{PhoneNumbers.last8DigitsReversed(number)}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public List<BlackWhiteListModel> queryList(int type) {
        List<BlackWhiteListModel> list = new ArrayList<>();
        Cursor cursor = queryByType(type);
        try {
            while (cursor.moveToNext()) {
                BlackWhiteListModel item = new BlackWhiteListModel();
                // Columns are looked up by name because queryByType selects every column, in no
                // fixed order.
                item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                item.setName(cursor.getString(cursor.getColumnIndex("name")));
                item.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The rows of one list, oldest first; the caller closes the cursor.
     */
    public Cursor queryByType(int type) {
        // AUTOINCREMENT ids only grow, so sorting by _id gives insertion order.
        return getReadableDatabase().query(TABLE, null, "type = ?", new String[]{String.valueOf(type)}, null, null, "_id");
    }

    public void beginTransaction() {
        // getWritableDatabase returns the helper's cached database, so begin, successful and end
        // all act on the same transaction.
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        // Without this call before endTransaction, every write made since beginTransaction is
        // rolled back.
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        // Must follow each beginTransaction, usually in a finally block, or the database stays
        // locked in the open transaction.
        getWritableDatabase().endTransaction();
    }
}
