/*
 * Loads its delegates once, in attachBaseContext, by reading the application meta-data for keys
 * whose value equals the app_delegate_mark string. It then forwards each Application callback to
 * them in list order. Every override calls the super method first and then the delegates. If the
 * meta-data can't be read, the list stays empty and the callbacks run only the Application's own
 * code.
 */
package com.dalriren.unity.delegate;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: hands each lifecycle call on to the IAppDelegate classes that the manifest
 * marks with the app_delegate_mark value.
 */
public class DelegateApplication extends Application {
    private static final String TAG = "DelegateApplication";
    /**
     * Filled only by loadDelegates during attachBaseContext, the earliest Application callback, so
     * the delegates exist before onCreate.
     */
    private final List<IAppDelegate> mDelegates = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The base context that was just attached is used to read the package meta-data and the
        // mark string.
        loadDelegates(base);
        for (IAppDelegate delegate : mDelegates) {
            delegate.onAttachBaseContext(base);
        }
    }

    private void loadDelegates(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) return;
            String mark = context.getString(R.string.app_delegate_mark);
            for (String key : metaData.keySet()) {
                // The key is the class name; only entries whose value equals the mark string are
                // loaded.
                if (!mark.equals(metaData.get(key))) continue;
                try {
                    // A class that can't be loaded or built with its no-argument constructor is
                    // logged and left out, and the others still load.
                    mDelegates.add((IAppDelegate) Class.forName(key).getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    Log.e(TAG, "cannot create delegate " + key, e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "cannot read meta-data", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (IAppDelegate delegate : mDelegates) {
            delegate.onCreate(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IAppDelegate delegate : mDelegates) {
            delegate.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (IAppDelegate delegate : mDelegates) {
            delegate.onTerminate(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (IAppDelegate delegate : mDelegates) {
            delegate.onLowMemory(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (IAppDelegate delegate : mDelegates) {
            delegate.onTrimMemory(this, level);
        }
    }
}
