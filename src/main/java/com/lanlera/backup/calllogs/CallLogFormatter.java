package com.lanlera.backup.calllogs;

/**
 * Used in some of the call log prints
 */
public class CallLogFormatter {

    /**
     * Formats seconds as h:mm:ss. For example, 59 gives 0:00:59, 125 gives 0:02:05 and 3725 gives
     * 01:02:05; the hour part is padded only once there is at least one hour.
     */
    public static String formatDuration(long duration) {
        if (duration < 60) {
            return "0:00:" + padTwoDigits(duration);
        }
        else if ((duration >= 60) && (duration < 3600)) {
            return "0:" + padTwoDigits(duration / 60) + ":" + padTwoDigits(duration % 60) ;
        }
        else {
            //hour
            if (duration >= 3600) {
                long hr = duration / 3600;
                duration = duration % 3600;
                long min = duration / 60;
                duration = duration % 60;
                StringBuilder sb = new StringBuilder();
                sb.append(padTwoDigits(hr)).append(":");
                sb.append(padTwoDigits(min)).append(":");
                sb.append(padTwoDigits(duration));
                return sb.toString();
            }
        }
        // Reached only for values that no branch above accepts.
        return "";
    }

    private static String padTwoDigits(long d) {
        return new StringBuilder().append((d < 10 ? "0" : "")).append(d).toString();
    }


    /**
     * Keeps digits only and then the last nine. For example, "+44 (0)20 7946 0018" becomes
     * 209460018. An input with no digits gives an empty string.
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }

        number = digitsOnly(number);

        // We try to match on the last 9 characters as a way to match as many
        // different formats as we can. We assume that if two numbers have the
        // same last 9 characters, they are likely to be
        // the same number.
        if (number.length() > 9) {
            number = number.substring(number.length() - 9, number.length());
        }

        return number;
    }

    public static String digitsOnly(String str) {
        StringBuilder sb = new StringBuilder();
        if (str != null) {
            if (!str.equals("")) {
                for (int i = 0; i < str.length(); i++) {
                    char ch = str.charAt(i);
                    if (Character.isDigit(ch)) {
                        sb.append(ch);
                    }
                }
            }
        }
        return sb.toString();
    }
}
