/*
 * Turns epoch-millisecond times into text. formatDate uses the device's locale date format;
 * formatTime and formatDateTime use fixed 24-hour patterns in the default time zone.
 */
package com.lanlera.callblocker.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts of calls.
 */
public class CallTimeFormatter {
    public static String formatDate(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    public static String formatTime(long millis) {
        // A new formatter is made on each call. For example, a call at 2:05 pm gives "14:05".
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
