package com.lanlera.callblocker.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Reads the phone's contacts: every phone number with its contact's name, and the name of a number.
 */
public class ContactNameResolver {
    private Context context;

    public ContactNameResolver(Context context) {
        this.context = context;
    }

    /**
     * One row per phone number (data1, display_name, sort_key, _id), ordered by sort key; the
     * caller closes it.
     */
    public Cursor queryContacts() {
        return this.context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.SORT_KEY_PRIMARY, Phone._ID}, null, null,
                Phone.SORT_KEY_PRIMARY);
    }

    /**
     * The number is URI-encoded because it is appended as a single path segment of the filter URI.
     */
    private Cursor lookup(String number) {
        return this.context.getContentResolver().query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{Phone.DISPLAY_NAME}, null, null, null);
    }

    /**
     * The name of the first contact with this number, or "" when none has it.
     */
    public String findName(String number) {
        Cursor cursor = lookup(number);
        try {
            // A null cursor from the provider is treated like no match.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when at least one contact matches the number. A null cursor counts as false.
     */
    public boolean isContact(String number) {
        Cursor cursor = lookup(number);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
