/*
 * A single shared accessor over one private preferences file. Every write uses commit, so the file
 * is updated before the call returns, and add and delete always touch an id's flag and its content
 * together.
 */
package com.dalriren.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The scheduled notifications, kept in SharedPreferences. A live notification is the key
 * String.valueOf(id) mapped to true; its asJson() is kept under a non-numeric key beside it.
 */
public class LocalData {
    private static final String PREFS = "localNotifications";
    private static final String CONTENT = "content-";
    private static final LocalData INSTANCE = new LocalData();

    public static LocalData getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void add(Context context, LocalNotification notification) {
        // Adding an id that is already stored replaces both of its entries.
        prefs(context).edit()
                .putBoolean(String.valueOf(notification.getId()), true)
                .putString(CONTENT + notification.getId(), notification.asJson())
                .commit();
    }

    public void removeAll(Context context) {
        prefs(context).edit().clear().commit();
    }

    public void delete(Context context, int id) {
        prefs(context).edit().remove(String.valueOf(id)).remove(CONTENT + id).commit();
    }

    /**
     * Returns both kinds of key, ids and content entries, so a caller that wants ids must skip
     * keys that don't parse as numbers.
     */
    public Map<String, ?> getAll(Context context) {
        return prefs(context).getAll();
    }

    public String getContent(Context context, int id, String defValue) {
        return prefs(context).getString(CONTENT + id, defValue);
    }

    /**
     * False for an id never added or since deleted.
     */
    public boolean exist(Context context, int id) {
        return prefs(context).getBoolean(String.valueOf(id), false);
    }
}
