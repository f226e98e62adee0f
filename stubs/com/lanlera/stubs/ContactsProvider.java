package com.lanlera.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: one SQLite table of phone numbers (_id, contact_id, data1, display_name, sort_key).
 * Serves query and insert on content://com.android.contacts/data/phones, and the number lookup
 * content://com.android.contacts/data/phones/filter/<number>, which matches on the last 7
 * digits as the phone does; inserts tell observers. Other URIs (such as contact photos) give no
 * cursor. Register it with Robolectric.setupContentProvider(ContactsProvider.class,
 * "com.android.contacts").
 */
public class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1;
    private static final int PHONES_FILTER = 2;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        matcher.addURI("com.android.contacts", "data/phones", PHONES);
        matcher.addURI("com.android.contacts", "data/phones/filter/*", PHONES_FILTER);
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                        + "data1 TEXT, display_name TEXT, sort_key TEXT, digits TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case PHONES:
                return helper.getReadableDatabase().query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES_FILTER:
                String wanted = digits(uri.getLastPathSegment());
                wanted = wanted.substring(Math.max(0, wanted.length() - 7));
                return helper.getReadableDatabase().query("phones", projection, "substr(digits, -7) = ?",
                        new String[]{wanted}, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("digits", digits(values.getAsString("data1")));
        long id = helper.getWritableDatabase().insert("phones", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes remove no row and report 0 in this stub, unlike the contacts provider, which
        // deletes the matching data.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates likewise change nothing and report 0 here, where the contacts provider writes
        // the values.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
