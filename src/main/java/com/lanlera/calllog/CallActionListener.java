package com.lanlera.calllog;

/**
 * Receiver of the actions of a call notification; CallNotificationManager holds at most one.
 */
public interface CallActionListener {
}
