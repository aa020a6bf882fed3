/*
 * A class with empty methods rather than an interface, so the app overrides only the callbacks it
 * uses.
 */
package com.drarania.analyze.platform;

import java.util.Map;

/**
 * Receives AppsFlyer's conversion data. The app overrides what it needs.
 */
public class AppsflyerCallback {

    public void onConversionDataSuccess(Map<String, String> map) {
    }

    public void onConversionDataFail(String errorMessage) {
    }
}
