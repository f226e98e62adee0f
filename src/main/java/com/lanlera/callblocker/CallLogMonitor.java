/*
 * Watches the system call log and passes its newest row to registered listeners when a row with a
 * higher id appears. One shared instance registers a ContentObserver. On each change it reads the
 * largest _ID, and only if that id grew since the last change does it read the latest row into a
 * CallLogEntry. Listeners sit in a static list sorted by descending priority, and the first one
 * that returns true stops the rest.
 */
package com.lanlera.callblocker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;

import com.lanlera.backup.DebugLog;
import com.lanlera.backup.calllogs.CallLogHelper.CallLogEntry;

import java.util.ArrayList;

public class CallLogMonitor {
  private static final Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;
  private CallLogObserver observer;
  /**
   * Static, so it outlives reset and keeps the listeners that were added before it.
   */
  private static ArrayList<CallListener> listeners = new ArrayList<>();
  private static CallLogMonitor instance;

  private CallLogMonitor(Context context) {
    // With a null Handler, onChange is called on a binder thread rather than the main thread.
    observer = new CallLogObserver(context, null);
    try {
      // Passing true also reports changes to descendant URIs such as single call rows.
      context.getContentResolver().registerContentObserver(CALL_LOG_URI, true, observer);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized static CallLogMonitor getInstance(Context context) {
    if (instance == null) {
      instance = new CallLogMonitor(context);
    }
    return instance;
  }

  private boolean notifyListeners(CallLogEntry entry) {
    for (CallListener l : listeners) {
      if (l.onCallLogChanged(entry)) return true;
    }
    return false;
  }

  public static void reset(Context context) {
    // The old observer is unregistered first, so each change still notifies the listeners once.
    if (instance != null) {
      instance.observer.context.getContentResolver().unregisterContentObserver(instance.observer);
    }
    instance = new CallLogMonitor(context);
  }

  // Listeners are kept sorted by descending priority
  public void addListener(CallListener listener) {
    // Duplicates are skipped. A new listener goes before the first one with lower priority, so
    // equal priorities keep the order they were added in; for example, priorities [10, 5] plus 7
    // give [10, 7, 5].
    if (listeners.contains(listener)) return;
    int size = listeners.size();
    boolean added = false;
    for (int i = 0; i < size; i++) {
      if (listeners.get(i).getPriority() < listener.getPriority()) {
        listeners.add(i, listener);
        added = true;
        break;
      }
    }
    if (!added) listeners.add(listener);
  }

  public interface CallListener {
    int getPriority();

    boolean onCallLogChanged(CallLogEntry entry);
  }

  class CallLogObserver extends ContentObserver {
    /**
     * Starts at 0, so the first change after registration reports the latest row if the log has
     * any.
     */
    private long maxId = 0L;
    private Context context;

    public CallLogObserver(Context c, Handler handler) {
      super(handler);
      context = c;
    }

    public Cursor queryLatest() {
      ContentResolver cr = context.getContentResolver();
      return cr.query(CALL_LOG_URI, null, null, null, CallLog.Calls._ID + " DESC LIMIT 1");
    }

    public long queryMaxId() {
      ContentResolver cr = context.getContentResolver();
      Cursor cursor = cr.query(CALL_LOG_URI, new String[]{CallLog.Calls._ID, CallLog.Calls.DATE},
        null, null, CallLog.Calls._ID + " DESC LIMIT 1");
      long id = 0;
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
      }
      if (cursor != null) {
        cursor.close();
      }
      return id;
    }

    @Override
    public void onChange(boolean selfChange) {
      long id = queryMaxId();
      DebugLog.log("CallLogObserver", "onChange id =" + id + " maxId=" + maxId);
      long previousMaxId = maxId;
      maxId = id;
      // Deleting or updating existing rows leaves the max id at or below the stored one, so
      // nothing is reported, though the stored value still follows the new max.
      if (id > previousMaxId) {
        Cursor cursor = queryLatest();
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
          String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
          // Dashes are stripped, and a null number becomes an empty string before listeners see
          // it.
          if (number != null && number.contains("-")) {
            number = number.replace("-", "");
          }
          number = number == null ? "" : number;
          int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
          String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

          int isNew = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
          int isRead = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.IS_READ));
          long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
          int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
          CallLogEntry call = new CallLogEntry();
          call.number = number;
          call.name = name;
          call.type = type;
          call.isNew = isNew;
          call.isRead = isRead;
          call.date = date;
          call.duration = duration;
          notifyListeners(call);
        }
        cursor.close();
      }
    }
  }
}
