/*
 * Routes ad-SDK analytics events to GameAnalytics platforms, and additionally sends one configured
 * event to Facebook as a purchase. The constructor looks up the configured event name in the app's
 * manifest meta-data, using a string resource as the key. It writes that name into a static field,
 * so it must run before sendEvent for the override to apply, and the last constructed instance
 * sets the value for all of them. sendEvent compares each event name against that field and picks
 * platform flags from the name.
 */
package com.dalriren.unity.adsdk.analytcs_delegate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalriren.unity.adsdk_analytics_with_delegate.R;
import com.drarania.analyze.event.Event;
import com.drarania.unity.analytics.GameAnalytics;
import com.unity3d.player.UnityPlayer;

public class AdEventListener {

    /**
     * Static and reassigned by the constructor; when no override is found, this default is kept.
     */
    private static String FACEBOOK_GRT_EVENT_NAME = "grt_30_adsvalue_1000";

    public AdEventListener() {
        try {
            // Any failure here, such as a missing meta-data bundle (a null bundle makes the next
            // lookups throw), is caught and leaves the default in place.
            Bundle bundle = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String key = UnityPlayer.currentActivity.getString(R.string.adsdk_analytics_event_name);
            String eventName = bundle.getString(key);
            if(!TextUtils.isEmpty(eventName)) {
                FACEBOOK_GRT_EVENT_NAME = eventName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("AdEventListener：" , "facebook event name：" + FACEBOOK_GRT_EVENT_NAME);
    }

    public void sendEvent(Context context, String eventName, Bundle bundle) {
        if(eventName.equals(FACEBOOK_GRT_EVENT_NAME)) {
            // The copy keeps the caller's bundle free of the added fb_currency key. A missing
            // currency becomes "" and a missing value becomes 0.0.
            Bundle clonedBundle = new Bundle();
            clonedBundle.putAll(bundle);

            String currency = clonedBundle.getString("currency", "");
            double value = clonedBundle.getDouble("value", 0.00);
            clonedBundle.putString("fb_currency", currency);

            GameAnalytics.send("fb_mobile_purchase", clonedBundle, Double.valueOf(value), Event.PLATFORM_FACEBOOK);
        }

        // The matched event also falls through to here: if its name starts with "grt_", as the
        // default does, it is sent to every platform as well.
        if (eventName.startsWith("grt_")) {
            GameAnalytics.send(eventName, bundle, Event.PLATFORM_ALL);
        } else if(TextUtils.equals("ad_impression", eventName)) {
            GameAnalytics.send(eventName, bundle, Event.PLATFORM_FIREBASE);
        } else {
            // Any name other than ad_impression without the prefix goes to Firebase and Learnings
            // together through a bit mask.
            GameAnalytics.send(eventName, bundle, Event.PLATFORM_FIREBASE | Event.PLATFORM_LEARNINGS);
        }
    }

    public void setEventProperty(Context context, String key, String value) {
        // When GameAnalytics lacks setEventProperty, the pair is stored as a Firebase user
        // property instead.
        if (isCanSetEventProperty()) {
            GameAnalytics.setEventProperty(key, value);
        } else {
            GameAnalytics.setUserProperty(key, value, Event.PLATFORM_FIREBASE);
        }
    }

    /**
     * Re-checked by reflection on every call; a missing class or method makes the lookup throw,
     * which yields false.
     */
    private boolean isCanSetEventProperty() {
        boolean result = true;
        try {
            Class.forName("com.drarania.unity.analytics.GameAnalytics").getMethod("setEventProperty", String.class, String.class);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
