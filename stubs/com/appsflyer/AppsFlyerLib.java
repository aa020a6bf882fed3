// Stand-in for the AppsFlyer SDK (the SDK cannot be had here). Each call prints one line,
// [appsflyer] .... After start, the conversion listener answers on the main looper: failure, unless
// a test's own call to setConversionData has given conversion data.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static Map<String, Object> conversionData;

    private String devKey;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** For tests only: the conversion data the next start answers with (null: failure). */
    public static synchronized void setConversionData(Map<String, Object> data) {
        conversionData = data == null ? null : new HashMap<>(data);
    }

    public void setDebugLog(boolean debug) {
        System.out.println("[appsflyer] debug log " + debug);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        System.out.println("[appsflyer] init for " + context.getPackageName() + ", dev key " + (key == null || key.isEmpty() ? "missing" : "set"));
        return this;
    }

    public void start(Context context) {
        System.out.println("[appsflyer] start");
        AppsFlyerConversionListener target = listener;
        Map<String, Object> data;
        synchronized (AppsFlyerLib.class) {
            data = conversionData == null ? null : new HashMap<>(conversionData);
        }
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (devKey == null || devKey.isEmpty()) {
                target.onConversionDataFail("dev key is missing");
            } else if (data == null) {
                target.onConversionDataFail("no conversion data for this install");
            } else {
                target.onConversionDataSuccess(data);
            }
        });
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // A null eventValues throws NullPointerException here, while the AppsFlyer SDK takes null
        // as an event without values.
        System.out.println("[appsflyer] " + eventName + " " + new TreeMap<>(eventValues));
    }
}
