/*
 * Schedules, cancels and restores notification alarms with AlarmManager, recording each scheduled
 * notification in LocalData. An alarm is a broadcast PendingIntent to PushAlarmReceiver whose
 * request code is the notification id, and cancelNotification rebuilds the same intent shape so
 * the system matches it. recoverNotifications reads LocalData back, moves repeating fire dates
 * forward, drops past one-shots and schedules the rest again.
 */
package com.dalriren.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;

import java.util.Map;

public class NotificationService {
    private static final String TAG = "NotificationService";
    /**
     * From API 31, every PendingIntent must state its mutability.
     */
    public static PendingIntent getImmutableBroadcastIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }else{
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }
    public static PendingIntent getImmutableActivityIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        }else{
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }
    public static void scheduleNotification(Context context, LocalNotification notification) {
        Log.d(TAG, "scheduing:" + notification.getAlertTitle());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.d(TAG, "scheduing fail: AlarmManager is null");
            return;
        }

        // Extras carry the whole notification so PushAlarmReceiver can rebuild it when the alarm
        // fires.
        Intent intent = new Intent(context.getApplicationContext(), PushAlarmReceiver.class);
        intent.putExtras(notification.asBundle());
        intent.setAction(PushAlarmReceiver.ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(intent.getFlags() | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // With the id as request code and FLAG_UPDATE_CURRENT, scheduling an id that already has
        // an alarm reuses that PendingIntent with the new extras, and the set call below replaces
        // the earlier alarm.
        PendingIntent pendingIntent = getImmutableBroadcastIntent(context.getApplicationContext(), notification.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Choice order: a positive repeat interval always uses setRepeating; otherwise on API 31+
        // without exact-alarm permission an inexact idle-allowed alarm is used even if isExact is
        // set; otherwise isExact picks exact over inexact.
        if (notification.getRepeatInterval() > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notification.getFireDate(), notification.getRepeatInterval(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Log.d(TAG,"no alarm permission，use setAndAllowWhileIdle");
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, notification.getFireDate(), pendingIntent);
        } else if (notification.isExact()) {
            Log.d(TAG,"use setExactAndAllowWhileIdle");
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, notification.getFireDate(), pendingIntent);
        } else {
            Log.d(TAG,"use setAndAllowWhileIdle");
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, notification.getFireDate(), pendingIntent);
        }
        // Recorded after the alarm is set; PushAlarmReceiver shows the notification only while
        // this record exists.
        LocalData.getInstance().add(context, notification);
    }

    public static void cancelNotification(Context context, int id) {
        Log.d(TAG, "cancelNotification:" + id);
        // A negative id clears every LocalData record but cancels no alarms; such alarms are
        // cancelled by PushAlarmReceiver when they fire, since their ids no longer exist.
        if (id < 0) {
            LocalData.getInstance().removeAll(context);
            return;
        }

        LocalData.getInstance().delete(context, id);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // No extras are needed: PendingIntent matching compares action, component and categories
        // plus the request code, not extras.
        Intent intent = new Intent(context.getApplicationContext(), PushAlarmReceiver.class);
        intent.setAction(PushAlarmReceiver.ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(intent.getFlags() | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pendingIntent = getImmutableBroadcastIntent(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public static boolean isServiceEnable(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Below API 24 there is no per-app query, so a present manager counts as enabled; a
            // null manager reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return manager.areNotificationsEnabled();
            }
            return true;
        }
        return false;
    }

    public static void recoverNotifications(Context context) {

        Map<String, ?> map = LocalData.getInstance().getAll(context);
        for (String key : map.keySet()) {
            int id;
            try {
                id = Integer.parseInt(key);
            } catch (Exception ignored) {
                continue;
            }
            Object value = map.get(key);
            // Only entries stored as Boolean true are restored; other values under numeric keys
            // are skipped.
            if (!(value instanceof Boolean) || !(Boolean) value) {
                continue;
            }
            String notificationData = LocalData.getInstance().getContent(context, id, null);
            if (notificationData == null) {
                continue;
            }

            try {
                LocalNotification notification = LocalNotification.fromJson(notificationData);
                    long now=System.currentTimeMillis();
                    // move a repeating notification's fire date to its next occurrence
                    if (notification.getRepeatInterval() > 0) {
                        // t is how many whole intervals must be added to reach now or later; e.g.
                        // fireDate 1000, interval 600, now 2000 gives ceil(1000/600) = 2 and a new
                        // fireDate of 2200, while a future fireDate gives t = 0 and stays
                        // unchanged.
                        int t=(int)Math.ceil(Math.max(now-notification.getFireDate(),0)*1.0/notification.getRepeatInterval());
                        notification.setFireDate(notification.getFireDate()+notification.getRepeatInterval()*t);
                    }
                    // Reached only by one-shot notifications already past, since the step above
                    // puts repeating ones at or after now.
                    if (now>notification.getFireDate()){
                        continue;
                    }
                    scheduleNotification(context, notification);
            } catch (RuntimeException e) {
                // fromJson reports a malformed entry as a plain RuntimeException; skip it and go on
                e.printStackTrace();
            }
        }
    }
}
