/*
 * Builds the ongoing notification shown while the call blocker service runs. Its text carries the
 * count from BlockManager.countCallsByState(0), and its icon changes once that count is above
 * zero. buildNotification creates the low-importance channel on Android O and later before
 * building on it. showNotification posts the result under id 123657, the id the service gives
 * startForeground, so it replaces that notification.
 */
package com.lanlera.callblocker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanlera.backup.DebugLog;
import com.lanlera.backup.calllogs.R;
import com.lanlera.callblocker.helper.BlockManager;
import com.lanlera.calllog.SplashActivity;

public class NotificationHelper {

  public static void createChannel(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(
      Context.NOTIFICATION_SERVICE);
    // The user-visible name of the channel.
    CharSequence name = "Call Blocking";
    // IMPORTANCE_LOW shows the notification without sound. The builder's PRIORITY_MAX only takes
    // effect below Android O, where channels don't exist.
    int importance = NotificationManager.IMPORTANCE_LOW;

    String channelId = "channel2";
    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
    // Configure the notification channel.
    mChannel.enableLights(false);
    mChannel.setShowBadge(false);
    // Creating a channel whose id already exists keeps the user's settings for it, so this can run
    // on every build.
    notificationManager.createNotificationChannel(mChannel);
  }

  public static Notification buildNotification(Context context) {
    DebugLog.debug("Setting up the notification");
    long when = System.currentTimeMillis();
    int totalBlock = BlockManager.getInstance(context).countCallsByState(0);
    // A count of 0 gives the calllogs icon, and a count of 3 gives blocked_call_notify.
    int icon = (totalBlock > 0 ? R.drawable.blocked_call_notify : R.drawable.calllogs);
    String content = context.getString(R.string.block_calls_notify, totalBlock);
    String title = context.getString(TitleProvider.getTitleRes(context));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel(context);
    }
    Intent viewIntent = new Intent(context, SplashActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already on top of the task instead of
    // stacking a new one.
    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, 0);

    NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, "channel2");
    notificationCompatBuilder
      .setContentTitle(title)
      .setContentText(content)
      .setContentIntent(viewPendingIntent)
      .setSmallIcon(icon)
      .setColor(context.getResources().getColor(R.color.main_green))
      .setWhen(when)
      .setOngoing(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setAutoCancel(false);
    return notificationCompatBuilder.build();
  }

  public static Notification showNotification(Context context) {
    Notification notification = buildNotification(context);
    NotificationManagerCompat.from(context)
      .notify(123657, notification);
    DebugLog.debug("Notification setup done");
    return notification;
  }
}
