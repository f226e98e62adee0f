/*
 * Decides whether to end incoming calls and records the calls it ends. PhoneStateReceiver turns
 * phone state broadcasts into start commands (2 ringing, 1 idle, 3 off hook). onStartCommand
 * tracks callState, and handleRinging asks shouldBlock and ends the call; the next idle command
 * saves the blocked number with its ring time and posts a BlockedCallEvent. As a CallLogMonitor
 * listener, onCallLogChanged opens a reminder dialog for new missed calls or unanswered unnamed
 * calls, skipping the number it blocked itself. lastBlockedNumber and ringingDuration carry state
 * between these steps, so ringing has to come before idle for a call to be saved.
 */
package com.lanlera.callblocker;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ServiceManager;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;
import com.lanlera.backup.DebugLog;
import com.lanlera.backup.calllogs.CallLogHelper.CallLogEntry;
import com.lanlera.callblocker.db.model.CallRecord;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.callblocker.ui.activity.CallRemindDialog;
import com.lanlera.calllog.BaseCallActivity;
import com.lanlera.calllog.BlockedCallEvent;
import com.lanlera.calllog.CallStateTracker;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

public class CallBlockerService extends Service implements CallLogMonitor.CallListener {
  private ITelephony telephony;
  private BlockManager blockerDb;
  /**
   * Number ended during the current call, or null. It is cleared at each handled ringing command
   * and when off hook comes straight from idle, and it is read when the call goes idle and when
   * call log rows arrive.
   */
  private String lastBlockedNumber;
  public static String EXTRA_COMMAND = "command";
  public static String EXTRA_NUMBER = "number";

  // 1 = idle, 2 = ringing, 3 = off hook
  private int callState = 1;
  private long ringingStartTime;
  /**
   * Milliseconds from the ringing command to the next idle command. It is set only when idle
   * follows ringing directly, so a call answered in between keeps the value from the earlier call.
   */
  private long ringingDuration;
  private long idleStartTime;
  private Context appContext;

  private Handler handler;

  public static Intent createIntent(Context context, int command) {
    Intent intent = new Intent(context, CallBlockerService.class);
    intent.putExtra(EXTRA_COMMAND, command);
    return intent;
  }

  private void handleRinging(String number) {
    callState = 2;
    ringingStartTime = System.currentTimeMillis();
    DebugLog.log("CallBlockerService", "startRingingTime=" + ringingStartTime);
    // Cleared first so that a number blocked during an earlier call is neither saved nor skipped
    // for this one.
    lastBlockedNumber = null;
    DebugLog.log("CallBlockerService", "COMMAND_CALL_STATE_RINGING number=" + number);
    if (shouldBlock(number)) {
      // lastBlockedNumber is set even when endCall fails, so the idle command still saves the
      // call; only the tracker is told whether the call actually ended.
      boolean success = endCall(0);
      lastBlockedNumber = number;
      CallStateTracker.getInstance(appContext).update(success ? CallStateTracker.CALL_ENDED : CallStateTracker.CALL_NOT_ENDED);
    }
  }

  private boolean shouldBlock(String number) {
    boolean block = false;
    // Model 0 blocks only blacklisted numbers. Model 1 blocks everything not whitelisted,
    // including empty numbers. Model 2 blocks empty and blacklisted numbers, lets whitelisted and
    // contact numbers through, and blocks the rest. Model 3 blocks everything. Any other value
    // blocks nothing.
    switch (BlockerPrefs.getInstance(appContext).getBlockModel()) {
      case 0:
        if (!TextUtils.isEmpty(number)) {
          block = blockerDb.isBlacklisted(number);
        }
        break;
      case 1:
        if (!TextUtils.isEmpty(number)) {
          block = !blockerDb.isWhitelisted(number);
        } else {
          block = true;
        }
        break;
      case 2:
        if (TextUtils.isEmpty(number)) {
          block = true;
        } else if (blockerDb.isBlacklisted(number)) {
          block = true;
        } else if (blockerDb.isWhitelisted(number)) {
          block = false;
        } else if (blockerDb.isContact(number)) {
          block = false;
        } else {
          block = true; // unknown numbers
        }
        break;
      case 3:
        block = true;
        break;
    }
    // An empty number that the model left unblocked is still blocked when the anonymous setting is
    // on. For example, model 0 with an empty number gives false from the switch, then true here if
    // block_anonymous is set.
    return !block && TextUtils.isEmpty(number) && BlockerPrefs.getInstance(appContext).isBlockAnonymous() ? true : block;
  }

  /**
   * mode is not read. Below Android P the call is ended through the ITelephony binder from
   * ServiceManager; from P on TelecomManager.endCall is used, and false is returned without the
   * ANSWER_PHONE_CALLS permission. A missing TelecomManager or any exception also gives false.
   */
  public boolean endCall(int mode) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        IBinder binder = ServiceManager.getService(Context.TELEPHONY_SERVICE);
        telephony = ITelephony.Stub.asInterface(binder);
        return telephony.endCall();
      } else {
        TelecomManager tm = (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return false;
          }
          return tm.endCall();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Integer.MAX_VALUE places this listener ahead of every lower-priority listener in
   * CallLogMonitor's sorted list.
   */
  @Override
  public int getPriority() {
    return Integer.MAX_VALUE;
  }

  @Override
  public boolean onCallLogChanged(CallLogEntry call) {
    // The call this service ended itself also appears in the log, and the lastBlockedNumber check
    // keeps it from raising a reminder.
    if (call.type == CallLog.Calls.MISSED_TYPE && call.isNew == 1) {
      if (!call.number.equals(lastBlockedNumber)) {
        String number = call.number;
        String name = call.name;
        // Ring time in whole seconds, so 4700 ms gives 4. It comes from the last ringing-to-idle
        // pair seen, not from this log row.
        int ringDuration = (int) (ringingDuration / 1000);
        DebugLog.log("CallBlockerService", "startRingingTime = " + ringingStartTime +
          "idleTime=" + idleStartTime + "ringingDuration= " + ringingDuration);
        Intent i = new Intent(appContext, CallRemindDialog.class);
        i.putExtra("number", number);
        i.putExtra("name", name);
        i.putExtra("ringingTime", call.date);
        i.putExtra("ringDuration", ringDuration);
        // The dialog gets type 3 for missed calls, while the incoming or rejected branch below
        // passes 1.
        i.putExtra("type", 3);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      }
    } else if (call.type == CallLog.Calls.INCOMING_TYPE || call.type == CallLog.Calls.REJECTED_TYPE) {
      // The reminder is raised only when all five checks pass: no cached name, not yet read, zero
      // talk time, not the number this service ended, and not whitelisted.
      if (TextUtils.isEmpty(call.name) && call.isRead == 0 && call.duration == 0
        && !call.number.equals(lastBlockedNumber) && !blockerDb.isWhitelisted(call.number)) {
        Intent i = new Intent(appContext, CallRemindDialog.class);
        i.putExtra("number", call.number);
        i.putExtra("ringingTime", call.date);
        i.putExtra("type", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      }
    }
    // Returning false lets CallLogMonitor pass the same entry on to later listeners.
    return false;
  }

  /**
   * Inserts a type 1 record with the looked-up name and the current time, then reposts the
   * notification so its count is rebuilt. The result is true only when the insert returns a
   * positive row id; any exception is printed and gives false.
   */
  public boolean saveCall(String number) {
    CallRecord record = new CallRecord();
    long result = 0;
    try {
      record.setNumber(number);
      String name = blockerDb.lookupName(number);
      record.setName(name);
      record.setTimestamp(System.currentTimeMillis());
      record.setType(1);
      // The duration field stores how long the call rang, in seconds.
      record.setDuration((int) (ringingDuration / 1000));
      result = blockerDb.insertCallRecord(record);
      NotificationHelper.showNotification(appContext);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result > 0;
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = this.getApplicationContext();
    handler = new CallHandler(this);
    telephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
    blockerDb = BlockManager.getInstance(appContext);
    new PhoneStateReceiver();
    Notification notification = NotificationHelper.buildNotification(getApplicationContext());
    if (notification != null) {
      // showNotification uses the same id, 123657, so its later notify calls replace this
      // foreground notification.
      startForeground(123657, notification);
    }
    // Registers this service for call log changes. It takes the front of the list because of its
    // priority.
    CallLogMonitor.getInstance(appContext).addListener(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  // Commands: -1 stop, 1 idle, 2 ringing, 3 off hook, 5 re-register the call log observer
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as a sticky service gets when the system restarts it, is ignored.
    if (intent == null) return START_STICKY;
    int command = intent.getIntExtra(EXTRA_COMMAND, 0);
    switch (command) {
      case 2:
        // A ringing command is ignored unless the state is idle, so repeated ringing broadcasts
        // for one call are handled once.
        if (callState != 1) return START_STICKY;
        String number = intent.getStringExtra(EXTRA_NUMBER);
        if (!TextUtils.isEmpty(number)) {
          handler.removeMessages(0);
          handleRinging(number);
        } else {
          // Without a number, handling waits 30 ms and CallHandler then calls handleRinging(null).
          // A ringing command that has a number and arrives within that time cancels the delayed
          // message.
          handler.sendEmptyMessageDelayed(0, 30);
        }
        break;
      case 3:
        // Off hook from idle is an outgoing call, which must not save the last blocked number again.
        if (callState == 1) lastBlockedNumber = null;
        callState = 3;
        break;
      case 1:
        // Idle while already idle does nothing, so a repeated idle broadcast cannot save the same
        // call twice.
        if (callState == 1) break;
        idleStartTime = System.currentTimeMillis();
        DebugLog.log("CallBlockerService", "idleTime=" + idleStartTime);
        if (callState == 2) { //不管号码是否被阻止。
          // For example, ringing at 10000 ms and idle at 14700 ms gives 4700 ms.
          ringingDuration = idleStartTime - ringingStartTime;
          DebugLog.log("CallBlockerService", "ringingDuration=" + ringingDuration);
        }
        callState = 1;
        if (!TextUtils.isEmpty(lastBlockedNumber)) {
          saveCall(lastBlockedNumber);
          EventBus.getDefault().post(new BlockedCallEvent());
        }
        break;
      case -1:
        stopSelf();
        break;
      // Replaces the call log observer. The listener list is static and addListener skips
      // duplicates, so re-adding this service leaves one entry.
      case 5:
        CallLogMonitor.reset(appContext);
        CallLogMonitor.getInstance(appContext).addListener(this);
        break;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public static class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("android.intent.action.PHONE_STATE")
        || intent.getAction().equals("android.intent.action.PHONE_STATE_2")) {
        DebugLog.log("PhoneState", "onReceive");
        String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TextUtils.isEmpty(phoneState)) return;
        DebugLog.log("PhoneState", "onReceive = android.intent.action.PHONE_STATE");
        boolean callLog = BaseCallActivity.hasPermission(context, Manifest.permission.READ_CALL_LOG);
        boolean contacts = BaseCallActivity.hasPermission(context, Manifest.permission.READ_CONTACTS);
        // Nothing is forwarded unless both the call log and contacts permissions are granted and
        // the broadcast carries the incoming number extra.
        if (!callLog || !contacts) return;
        if (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) return;
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        DebugLog.log("PhoneState", "phoneState =" + phoneState + " number = " + number);
        int command;
        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
          command = 2;
        } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
          command = 1;
        } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
          command = 3;
        } else {
          return;
        }
        Intent serviceIntent = CallBlockerService.createIntent(context, command);
        serviceIntent.putExtra(CallBlockerService.EXTRA_NUMBER, number);
        // It is started as a foreground service, and the service's onCreate calls startForeground
        // to match.
        ContextCompat.startForegroundService(context, serviceIntent);
      }
    }
  }

  /**
   * Holds the service through a WeakReference so a pending delayed message doesn't keep a
   * destroyed service reachable.
   */
  private static class CallHandler extends Handler {
    private final WeakReference<CallBlockerService> service;

    public CallHandler(CallBlockerService s) {
      service = new WeakReference<>(s);
    }

    @Override
    public void handleMessage(Message msg) {
      CallBlockerService s = service.get();
      if (s != null) s.handleRinging(null);
    }
  }
}
