/*
 * Re-arms stored notifications on any broadcast it receives: onReceive ignores the intent and
 * passes NotificationService.recoverNotifications, with the captured context, to
 * MobileNotificationWork.run.
 */
package com.dalriren.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootListener extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        MobileNotificationWork.run(new Runnable() {
            @Override
            public void run() {
                NotificationService.recoverNotifications(context);
            }
        });
    }
}
