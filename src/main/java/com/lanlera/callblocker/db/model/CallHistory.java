/*
 * Plain data holder adding first and last seen times and a hit count to a base list item; it has
 * no logic, so callers keep those values consistent.
 */
package com.lanlera.callblocker.db.model;

public class CallHistory extends BaseListItem {
    private long firstSeen;
    private int hits;
    private long lastSeen;

    public void setHits(int hits) {
        this.hits = hits;
    }

    public void setFirstSeen(long firstSeen) {
        this.firstSeen = firstSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getFirstSeen() {
        return this.firstSeen;
    }

    public int getHits() {
        return this.hits;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }
}
