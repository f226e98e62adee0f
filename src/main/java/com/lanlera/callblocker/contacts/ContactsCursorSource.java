package com.lanlera.callblocker.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The contacts' phone numbers as a cursor, and how many there are.
 */
public class ContactsCursorSource {
    private Context context;

    public ContactsCursorSource(Context context) {
        this.context = context;
    }

    /**
     * Runs a full query only to count the rows, and closes the cursor before returning.
     */
    public int getCount() {
        Cursor cursor = query();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * All phone rows of the contacts provider; the caller closes it.
     */
    public Cursor query() {
        // A null projection returns every column, and no sort order is given.
        return this.context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
    }
}
