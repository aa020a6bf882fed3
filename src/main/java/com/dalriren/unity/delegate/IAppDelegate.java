/*
 * Its methods mirror Application's callbacks. onAttachBaseContext comes first, with only the base
 * context and before any method that receives the Application; the rest follow as the Application
 * receives them.
 */
package com.dalriren.unity.delegate;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * A part of the app that follows the Application's lifecycle. DelegateApplication creates every
 * class named in the application meta-data whose value is the app_delegate_mark string.
 */
public interface IAppDelegate {
    void onAttachBaseContext(Context base);

    void onCreate(Application application);

    void onConfigurationChanged(Application application, Configuration newConfig);

    void onTerminate(Application application);

    void onLowMemory(Application application);

    void onTrimMemory(Application application, int level);
}
