/*
 * Callbacks that EventBroadcast invokes on a fresh instance for each event, each given the
 * LocalNotification rebuilt from the event's Bundle.
 */
package com.dalriren.notifications;

import android.content.Context;

/**
 * Hears of every fired notification (onReceive) and of every one posted (onShow). An
 * implementation is registered by a meta-data entry in the manifest's application, named after
 * the class, whose value is this interface's name (see EventBroadcast).
 */
public interface INotificationEvent {
    void onReceive(Context context, LocalNotification notification);

    void onShow(Context context, LocalNotification notification);
}
