/*
 * Turns local-notification callbacks into analytics events: onReceive and onShow each send one
 * event tagged with a push_id taken from the notification's user data.
 */
package com.norroro.merge3;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalriren.notifications.INotificationEvent;
import com.dalriren.notifications.LocalNotification;
import com.drarania.analyze.event.Event;
import com.drarania.unity.analytics.GameAnalytics;

public class Receiver implements INotificationEvent {
    @Override
    public void onReceive(Context context, LocalNotification notification) {
        send("push_receive", notification);
    }

    @Override
    public void onShow(Context context, LocalNotification notification) {
        send("push_show", notification);
    }

    private static void send(String event,LocalNotification notification) {
        Bundle bundle = new Bundle();
        Bundle userData = notification.getUserData();
        if (userData != null) {
            // Group "daily" and key "3" give "daily_3"; a missing entry appears as the text
            // "null".
            bundle.putString("push_id", userData.getString("group") + "_" + userData.getString("key"));
        }
        // Without user data no push_id is set, yet the event is still logged and sent.
        Log.d("[common_event]", event + "\npush_id=" + bundle.getString("push_id"));
        GameAnalytics.send(event,bundle, Event.PLATFORM_FIREBASE);
    }
}
