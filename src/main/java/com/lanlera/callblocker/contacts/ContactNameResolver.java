package com.lanlera.callblocker.contacts;

import android.content.Context;
import android.database.Cursor;

// SKELETON: to be written.
public class ContactNameResolver {
    public ContactNameResolver(Context context) { }
    public Cursor queryContacts() { return null; }
    public String findName(String number) { return ""; }
    public boolean isContact(String number) { return false; }
}
