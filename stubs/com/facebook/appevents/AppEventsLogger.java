// Stand-in for the Facebook SDK's app event logger (the SDK cannot be had here): each event it is
// given prints as one line, [facebook] <event> [valueToSum=<v>] <params>.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.TreeMap;

public class AppEventsLogger {
    private AppEventsLogger(Context context) {
        System.out.println("[facebook] app events logger for " + context.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        // The event is only printed, not sent to Facebook as the SDK sends it.
        System.out.println("[facebook] " + eventName + " valueToSum=" + valueToSum + " " + format(parameters));
    }

    public void logEvent(String eventName, Bundle parameters) {
        System.out.println("[facebook] " + eventName + " " + format(parameters));
    }

    private static String format(Bundle bundle) {
        TreeMap<String, Object> map = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map.toString();
    }
}
