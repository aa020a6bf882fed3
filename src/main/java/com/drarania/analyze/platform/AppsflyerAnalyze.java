/*
 * Starts the AppsFlyer SDK and forwards each event to it as a name plus a map of parameters. When
 * the SDK delivers attribution, every value becomes a string. The map goes first to each wrapped
 * platform's setAfConversionData and then to the optional app callback. A failure goes only to the
 * log and the callback. Events sent before init wait in BaseAnalyze's queue.
 */
package com.drarania.analyze.platform;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.drarania.analyze.BaseAnalyze;
import com.drarania.analyze.IAnalyze;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.AnalyzeLog;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer. Its conversion data goes to the platforms it wraps and then to the app's callback.
 */
public class AppsflyerAnalyze extends BaseAnalyze {

    private final Context context;
    /**
     * Iterated without a null check when conversion data arrives, so it must be non-null; an empty
     * array is fine.
     */
    private final IAnalyze[] analyzes;
    private final AppsflyerCallback appsflyerCallback;
    private final String afDevKey;

    public AppsflyerAnalyze(Context context, IAnalyze[] analyzes, AppsflyerCallback appsflyerCallback, String afDevKey) {
        this.context = context;
        this.analyzes = analyzes;
        this.appsflyerCallback = appsflyerCallback;
        this.afDevKey = afDevKey;
    }

    @Override
    public void init() {
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        appsFlyerLib.setDebugLog(AnalyzeLog.debug);
        appsFlyerLib.init(afDevKey, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Map<String, String> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : conversionData.entrySet()) {
                    // String.valueOf turns every value into text, so a null value becomes "null"
                    // and the number 3 becomes "3".
                    map.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                for (IAnalyze analyze : analyzes) {
                    // All wrapped platforms receive the same map instance.
                    analyze.setAfConversionData(map);
                }
                if (appsflyerCallback != null) {
                    appsflyerCallback.onConversionDataSuccess(map);
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                AnalyzeLog.log("appsflyer conversion data fail:" + errorMessage);
                if (appsflyerCallback != null) {
                    appsflyerCallback.onConversionDataFail(errorMessage);
                }
            }
        }, context);
        appsFlyerLib.start(context);
        // Runs only after start, so queued events are replayed to an SDK that is already started.
        super.init();
    }

    @Override
    public void sendEvent(Event event) {
        if (!checkInit(event)) {
            return;
        }
        Map<String, Object> values = new HashMap<>();
        Bundle bundle = event.getBundle();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Bundle values are passed on as their original objects, not converted.
                values.put(key, bundle.get(key));
            }
        }
        // A failure in logEvent is printed and swallowed, and the event is still logged as sent
        // below.
        try {
            AppsFlyerLib.getInstance().logEvent(context, event.getName(), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyzeLog.log(getPlatformName(), event);
        super.sendEvent(event);
    }

    @Override
    public String getPlatformName() {
        return AnalyzePlatform.APPSFLYER.getName();
    }
}
