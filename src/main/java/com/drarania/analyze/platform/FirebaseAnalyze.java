/*
 * Sends events to Firebase Analytics with the event's bundle as parameters. It keeps BaseAnalyze's
 * init, which only marks the platform ready and replays queued events. The Firebase instance is
 * taken in the constructor, so setUserProperty takes effect even before init and is never queued.
 */
package com.drarania.analyze.platform;

import android.content.Context;

import com.drarania.analyze.BaseAnalyze;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.AnalyzeLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyze extends BaseAnalyze {

    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseAnalyze(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void sendEvent(Event event) {
        if (!checkInit(event)) {
            return;
        }
        // Any exception from logEvent is printed and swallowed.
        try {
            firebaseAnalytics.logEvent(event.getName(), event.getBundle());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyzeLog.log(getPlatformName(), event);
        super.sendEvent(event);
    }

    @Override
    public void setUserProperty(String key, String value) {
        firebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public String getPlatformName() {
        return AnalyzePlatform.FIREBASE.getName();
    }
}
