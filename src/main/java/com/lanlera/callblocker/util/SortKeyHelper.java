package com.lanlera.callblocker.util;

import android.text.TextUtils;

/**
 * The letter a contact's sort key files it under.
 */
public class SortKeyHelper {
    /** The upper-case first character of the key; 0 for an empty key. */
    public static char getInitial(String sortKey) {
        // A null key counts as empty and also gives char 0.
        if (TextUtils.isEmpty(sortKey)) {
            return 0;
        }
        return Character.toUpperCase(sortKey.charAt(0));
    }
}
