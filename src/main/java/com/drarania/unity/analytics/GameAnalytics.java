/*
 * Static entry points that pass the game's analytics calls on to the analytics layer, logging each
 * through AnalyticsLogger first. send builds an Event from the name, Bundle, optional value to sum
 * and platform mask, and sends it at once. User and event properties go straight to
 * AnalyzeManager. The conversion data setter just stores its string in a volatile field.
 */
package com.drarania.unity.analytics;

import android.os.Bundle;

import com.drarania.analyze.AnalyzeManager;
import com.drarania.analyze.event.Event;

/**
 * The static analytics calls of the game (Unity, the ad SDK, push). platforms is a mask:
 * 1 AppsFlyer, 2 Facebook, 4 Firebase, 8 Learnings (15: all).
 */
public class GameAnalytics {
    private static final String TAG = "GameAnalytics";
    /**
     * Volatile, so a value written on one thread is seen by reads on any other.
     */
    private static volatile String sAfConversionData;

    public static void send(String name, Bundle params, int platforms) {
        // Delegates with a null value to sum, for events that carry no summed amount.
        send(name, params, null, platforms);
    }

    public static void send(String name, Bundle params, Double valueToSum, int platforms) {
        AnalyticsLogger.debug(TAG, "send " + name + " platforms=" + platforms);
        new Event.Builder(name)
                .setBundle(params)
                .setValueToSum(valueToSum)
                .setPlatforms(platforms)
                .build()
                .send();
    }

    public static void setUserProperty(String key, String value, int platforms) {
        AnalyticsLogger.debug(TAG, "setUserProperty " + key + "=" + value + " platforms=" + platforms);
        AnalyzeManager.setUserProperty(key, value, platforms);
    }

    public static void setEventProperty(String key, String value) {
        AnalyticsLogger.debug(TAG, "setEventProperty " + key + "=" + value);
        AnalyzeManager.setEventProperty(key, value);
    }

    /**
     * Keeps AppsFlyer's conversion data, as JSON.
     */
    public static void setAfConversionData(String conversionData) {
        sAfConversionData = conversionData;
    }
}
