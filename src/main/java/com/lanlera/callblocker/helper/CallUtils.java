package com.lanlera.callblocker.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanlera.callblocker.db.model.BlackWhiteListModel;

/**
 * Static helpers for broadcasts, dialing and list membership checks.
 */
public class CallUtils {
    public static void sendBroadcastAction(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    public static void dialNumber(String number, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting with no handler would throw, so the call is skipped silently when nothing can
        // place it.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Type 1 checks the whitelist; every other value checks the blacklist.
     */
    public static boolean isInList(BlackWhiteListModel item, int type, BlockManager db) {
        String number = item.getNumber();
        if (1 == type) {
            return db.isWhitelisted(number);
        }
        return db.isBlacklisted(number);
    }

    /**
     * Deletes the number when it is on the checked list (type 1 the whitelist, else the
     * blacklist); true only when a row was removed, and false when it was absent or the delete
     * failed with -1.
     */
    public static boolean removeFromList(BlackWhiteListModel item, int type, BlockManager db) {
        int n = -1;
        if (1 == type) {
            if (db.isWhitelisted(item.getNumber())) {
                n = db.deleteNumber(item.getNumber());
            }
            if (n > 0) {
                return true;
            }
            return false;
        }
        if (db.isBlacklisted(item.getNumber())) {
            n = db.deleteNumber(item.getNumber());
        }
        if (n > 0) {
            return true;
        }
        return false;
    }
}
