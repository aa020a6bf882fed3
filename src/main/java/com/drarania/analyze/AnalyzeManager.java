/*
 * Holds the analytics platforms as a static array set by init and routes calls through platformOf,
 * which maps each platform's name to its Event.PLATFORM_* bit. init must run first: until then the
 * array is empty and calls reach no platform. sEventNum counts every sendEvent and is guarded by
 * the class lock, which getEventNum also takes.
 */
package com.drarania.analyze;

import android.app.Application;
import android.content.Context;

import com.drarania.analyze.event.Event;
import com.drarania.analyze.inner.InnerAnalyzeManager;
import com.drarania.analyze.platform.AnalyzePlatform;
import com.drarania.analyze.util.AnalyzeLog;
import com.drarania.analyze.util.SharedUtil;

/**
 * Entry of the analytics library: inits the platforms and the inner events, and hands each event
 * to the platforms its mask selects (Event.PLATFORM_*).
 */
public class AnalyzeManager {
    /**
     * init replaces the array whole and nothing changes it in place, so each loop reads one
     * consistent array.
     */
    private static volatile IAnalyze[] sAnalyzes = new IAnalyze[0];
    private static volatile Context sContext;
    private static long sEventNum;

    public static void init(AnalyzeParams params) {
        AnalyzeLog.setDebug(params.isDebug());
        AnalyzeLog.setDevMode(params.isDevMode());
        sContext = params.getContext();
        synchronized (AnalyzeManager.class) {
            // continues the count saved when the app last went to background
            sEventNum = SharedUtil.getLong(sContext, "key_event_num", 0);
        }
        sAnalyzes = params.getAnalyzes();
        for (IAnalyze analyze : sAnalyzes) {
            analyze.init();
        }
        // The context in the params must be an Application, or this cast throws.
        InnerAnalyzeManager.getInstance().init((Application) params.getContext());
    }

    public static Context getContext() {
        return sContext;
    }

    public static synchronized long getEventNum() {
        return sEventNum;
    }

    public static void sendEvent(Event event) {
        synchronized (AnalyzeManager.class) {
            // The event is counted even when its mask selects no platform.
            sEventNum++;
        }
        for (IAnalyze analyze : sAnalyzes) {
            // A platform receives the event only when its bit is set in the mask, so a mask with
            // two bits set reaches just those two platforms.
            if ((event.getPlatforms() & platformOf(analyze)) != 0) {
                analyze.sendEvent(event);
            }
        }
    }

    public static void setUserProperty(String key, String value, int platforms) {
        for (IAnalyze analyze : sAnalyzes) {
            if ((platforms & platformOf(analyze)) != 0) {
                analyze.setUserProperty(key, value);
            }
        }
    }

    public static void setEventProperty(String key, String value) {
        for (IAnalyze analyze : sAnalyzes) {
            // Event properties go to every platform, with no mask.
            analyze.setEventProperty(key, value);
        }
    }

    private static int platformOf(IAnalyze analyze) {
        String name = analyze.getPlatformName();
        if (AnalyzePlatform.APPSFLYER.getName().equals(name)) {
            return Event.PLATFORM_APPSFLYER;
        } else if (AnalyzePlatform.FACEBOOK.getName().equals(name)) {
            return Event.PLATFORM_FACEBOOK;
        } else if (AnalyzePlatform.FIREBASE.getName().equals(name)) {
            return Event.PLATFORM_FIREBASE;
        } else if (AnalyzePlatform.LEARNINGS.getName().equals(name)) {
            return Event.PLATFORM_LEARNINGS;
        }
        // An unknown name maps to 0, so that platform never passes a mask test and receives only
        // event properties.
        return 0;
    }
}
