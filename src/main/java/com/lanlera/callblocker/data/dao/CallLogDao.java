/*
 * Saves blocked calls in their own SQLite database through one shared helper and reads them back
 * as CallRecord objects. insert copies each field of a record into a row except the id, and
 * queryAll maps each row back column by column. The state column lets the history count records
 * with countByState and change them with updateState. delete removes a single record by its id.
 */
package com.lanlera.callblocker.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlera.callblocker.db.model.CallRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocked-call records. A record's state is 0 until it is opened in the history, then 1.
 */
public class CallLogDao extends SQLiteOpenHelper {
    private static final String TABLE = "blocked_calls";
    /**
     * The one helper every caller shares, so all reads and writes go through one open database.
     */
    private static CallLogDao instance;

    private CallLogDao(Context context) {
        super(context, "blocked_calls.db", null, 1);
    }

    /**
     * Synchronized so concurrent first calls cannot create two helpers. Only the first caller's
     * context is kept.
     */
    public static synchronized CallLogDao getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogDao(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, "
                + "type INTEGER, attempts INTEGER, duration INTEGER, note TEXT, state INTEGER, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The record's own id is not written; SQLite assigns a new one, and insert returns it, or -1
     * if the row could not be added.
     */
    public long insert(CallRecord record) {
        ContentValues values = new ContentValues();
        values.put("number", record.getNumber());
        values.put("name", record.getName());
        values.put("type", record.getType());
        values.put("attempts", record.getAttempts());
        values.put("duration", record.getDuration());
        values.put("note", record.getNote());
        values.put("state", record.getState());
        values.put("timestamp", record.getTimestamp());
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** Newest first. */
    public List<CallRecord> queryAll() {
        List<CallRecord> list = new ArrayList<>();
        // Ties on timestamp are broken by the larger _id, so the later insert comes first. For
        // example, records 6 and 7 with the same timestamp come out as 7, then 6.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "timestamp DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                CallRecord record = new CallRecord();
                // Columns are found by name because the query selects all columns.
                record.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                record.setName(cursor.getString(cursor.getColumnIndex("name")));
                record.setType(cursor.getInt(cursor.getColumnIndex("type")));
                record.setAttempts(cursor.getInt(cursor.getColumnIndex("attempts")));
                record.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                record.setNote(cursor.getString(cursor.getColumnIndex("note")));
                record.setState(cursor.getInt(cursor.getColumnIndex("state")));
                record.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                list.add(record);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /** Records whose state is the given one. */
    public int countByState(int state) {
        // With the states described above, countByState(0) counts the records not yet opened in
        // the history.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "state = ?", new String[]{String.valueOf(state)});
    }

    /** Writes the state of record id; returns the rows changed. */
    public int updateState(int state, long id) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // An id that no longer exists matches no row, and the method returns 0.
        return getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes record id; returns the rows removed. */
    public int delete(long id) {
        // Returns 0 when the id is unknown, so a caller can tell whether anything was removed.
        return getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }
}
