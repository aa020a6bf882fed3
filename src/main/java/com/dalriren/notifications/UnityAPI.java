/*
 * Static entry points for Unity script code: scheduling and cancelling are passed to
 * MobileNotificationWork.run and NotificationService, using UnityPlayer.currentActivity as the
 * context. Events from onNotification are queued until startListenerNotificationEvent marks the
 * listener ready, then delivered as JSON through UnitySendMessage to the MobileNotification
 * object's OnNewNotification method.
 */
package com.dalriren.notifications;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityAPI {
    private static final String TAG = "UnityAPI";
    /**
     * Read by PushAlarmReceiver, which skips posting while this is true; volatile so writes from
     * another thread are seen.
     */
    public static volatile boolean IsUnityActivityForeground;
    /**
     * Guards the ready flag and the queue together so an event cannot be queued after the drain in
     * startListenerNotificationEvent has finished and then sit there.
     */
    private static final Object LOCK = new Object();
    private static final Queue<LocalNotification> Events = new ConcurrentLinkedQueue<>();
    private static boolean sListenersIsReady = false;

    public static void scheduleNotification(final String json) {
        MobileNotificationWork.run(new Runnable() {
            @Override
            public void run() {
                NotificationService.scheduleNotification(UnityPlayer.currentActivity, LocalNotification.fromJson(json));
            }
        });
    }

    public static void scheduleNotificationList(final String json) {
        MobileNotificationWork.run(new Runnable() {
            @Override
            public void run() {
                List<LocalNotification> list = LocalNotification.fromJsonArray(json);
                if (list==null||list.isEmpty()){
                    return;
                }
                for (LocalNotification notification:list) {
                    NotificationService.scheduleNotification(UnityPlayer.currentActivity, notification);
                }
            }
        });
    }
    public static void cancelNotification(final int id) {
        MobileNotificationWork.run(new Runnable() {
            @Override
            public void run() {
                NotificationService.cancelNotification(UnityPlayer.currentActivity,id );
            }
        });
    }
    public static boolean isServiceEnable() {
        return NotificationService.isServiceEnable(UnityPlayer.currentActivity);
    }
    public static void startListenerNotificationEvent() {
        synchronized (LOCK) {
            // Set before draining, under the lock, so events arriving afterwards go straight to
            // Unity instead of the queue.
            sListenersIsReady = true;
            LocalNotification notification = Events.poll();
            while (notification != null) {
                UnityPlayer.UnitySendMessage("MobileNotification", "OnNewNotification", notification.asJson());
                notification = Events.poll();
            }
        }
    }
    public static void onNotification(Bundle bundle){
        synchronized (LOCK) {
            if (bundle != null) {
                Log.d(TAG, String.valueOf(bundle));
                // Conversion or send failures are printed and dropped, so one bad bundle does not
                // affect later events.
                try {
                    LocalNotification notification = LocalNotification.fromBundle(bundle);
                    if (sListenersIsReady) {
                        UnityPlayer.UnitySendMessage("MobileNotification", "OnNewNotification", notification.asJson());
                    } else {
                        Events.add(notification);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
