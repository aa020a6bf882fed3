/*
 * Forwards events to the Facebook app events logger, enabling SDK debug and app-event logging when
 * AnalyzeLog.debug is set, then hands each event to the base class.
 */
package com.drarania.analyze.platform;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.drarania.analyze.BaseAnalyze;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.AnalyzeLog;

public class FacebookAnalyze extends BaseAnalyze {

    private final AppEventsLogger eventsLogger;

    public FacebookAnalyze(Context context) {
        eventsLogger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void init() {
        FacebookSdk.setIsDebugEnabled(AnalyzeLog.debug);
        if(AnalyzeLog.debug) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        super.init();
    }

    @Override
    public void sendEvent(Event event) {
        // Events rejected by checkInit are dropped without reaching the logger or the base class.
        if (!checkInit(event)) {
            return;
        }
        try {
            // A value to sum selects the logEvent overload that records it as a double alongside
            // the bundle.
            if (event.getValueToSum() != null) {
                eventsLogger.logEvent(event.getName(), event.getValueToSum().doubleValue(), event.getBundle());
            } else {
                eventsLogger.logEvent(event.getName(), event.getBundle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AnalyzeLog.debug) {
            AnalyzeLog.log(getPlatformName(), event);
        }
        super.sendEvent(event);
    }

    @Override
    public String getPlatformName() {
        return AnalyzePlatform.FACEBOOK.getName();
    }
}
