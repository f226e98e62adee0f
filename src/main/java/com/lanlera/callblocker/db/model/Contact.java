package com.lanlera.callblocker.db.model;

/**
 * A contact entry that keeps only the first character of its sort key.
 */
public class Contact extends BaseListItem {
    private char initial;

    // The sort key is not kept; only its initial is stored.
    public void setSortKey(String sortKey) {
    }

    public void setInitial(char initial) {
        this.initial = initial;
    }

    public char getInitial() {
        return this.initial;
    }
}
