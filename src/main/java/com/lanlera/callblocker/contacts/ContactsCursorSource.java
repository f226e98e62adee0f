package com.lanlera.callblocker.contacts;

import android.content.Context;
import android.database.Cursor;

// SKELETON: to be written.
public class ContactsCursorSource {
    public ContactsCursorSource(Context context) { }
    public int getCount() { return 0; }
    public Cursor query() { return null; }
}
