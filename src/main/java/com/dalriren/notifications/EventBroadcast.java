/*
 * Turns an event's Bundle into a LocalNotification once and hands that one object to every
 * listener found by listeners. The listener list is rebuilt by reflection for every event, so each
 * listener instance lives for a single call and can't keep state in its fields between events.
 */
package com.dalriren.notifications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands notification events to every INotificationEvent the app registers. An alarm can start
 * the process without Unity, so the listeners come from the manifest: each application meta-data
 * entry whose value is INotificationEvent's class name names a listener class.
 */
public class EventBroadcast {
    private static final String TAG = "EventBroadcast";

    public static void onReceive(Context context, Bundle bundle) {
        LocalNotification notification = LocalNotification.fromBundle(bundle);
        for (INotificationEvent listener : listeners(context)) {
            // An exception from a listener is not caught here, so it reaches the caller and the
            // remaining listeners miss the event.
            listener.onReceive(context, notification);
        }
    }

    public static void onShow(Context context, Bundle bundle) {
        LocalNotification notification = LocalNotification.fromBundle(bundle);
        for (INotificationEvent listener : listeners(context)) {
            listener.onShow(context, notification);
        }
    }

    private static List<INotificationEvent> listeners(Context context) {
        List<INotificationEvent> listeners = new ArrayList<>();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return listeners;
            }
            for (String key : metaData.keySet()) {
                // The meta-data key is the class name, and its value must equal the interface's
                // name; a value that isn't that string never matches.
                if (!INotificationEvent.class.getName().equals(metaData.get(key))) {
                    continue;
                }
                try {
                    // The class needs a no-argument constructor that reflection can call; one that
                    // fails to load or construct is logged and skipped, and the rest still run.
                    listeners.add((INotificationEvent) Class.forName(key).getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    Log.e(TAG, "cannot create listener " + key, e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "cannot read meta-data", e);
        }
        return listeners;
    }
}
