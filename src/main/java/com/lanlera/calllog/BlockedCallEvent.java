package com.lanlera.calllog;

/**
 * Posted when a blocked call has been saved, so the history reloads.
 */
public class BlockedCallEvent {
}
