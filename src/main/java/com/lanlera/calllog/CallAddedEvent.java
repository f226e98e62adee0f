package com.lanlera.calllog;

/**
 * Posted when a number is added to or removed from the black or white list.
 */
public class CallAddedEvent {
}
