/*
 * Plain data holder for one logged call, adding attempts, duration, note, state and timestamp to
 * the inherited id, name and number.
 */
package com.lanlera.callblocker.db.model;

public class CallRecord extends BaseListItem {
    private int attempts;
    private int duration;
    private String note;
    private int state;
    private long timestamp;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The state value is what BlockManager counts with countCallsByState and rewrites in place, by
     * row id, through updateCallState.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getDuration() {
        return this.duration;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getAttempts() {
        return this.attempts;
    }

    public String getNote() {
        return this.note;
    }

    public int getState() {
        return this.state;
    }
}
