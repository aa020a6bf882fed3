// Stand-in for Firebase Analytics (the SDK cannot be had here): one instance per process; each event
// and user property it is given prints as one line, [firebase] <event> <params>.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics(Context context) {
        System.out.println("[firebase] analytics for " + context.getPackageName());
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /**
     * Printed, never sent, and names go unchecked, unlike Firebase, which rejects invalid event
     * names.
     */
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> map = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                map.put(key, params.get(key));
            }
        }
        System.out.println("[firebase] " + name + " " + map);
    }

    public void setUserProperty(String name, String value) {
        System.out.println("[firebase] user property " + name + "=" + value);
    }
}
