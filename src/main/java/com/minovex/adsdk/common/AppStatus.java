/*
 * Process-wide singleton that registers one set of activity lifecycle callbacks on the
 * Application. It turns them into a current-activity reference, a started-activity count and calls
 * to its listeners. Nothing is tracked before init: until then the current activity is null and
 * the app counts as in the background.
 */
package com.minovex.adsdk.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the Application and follows its activities: the current one, and whether the app is in
 * the background. init runs at process start (MinovexWebProvider).
 */
public class AppStatus {

    public interface AppStatusListener {
        void onActivityCreated(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityDestroyed(Activity activity);

        void onBackToForeground();

        void onBackground();
    }

    private static final AppStatus sInstance = new AppStatus();

    private volatile Application mApplication;
    /**
     * Weak, so a finished activity held here can still be garbage collected; it starts out holding
     * null.
     */
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    /**
     * Number of activities started and not yet stopped; 0 means no activity is visible.
     */
    private int mStartedCount;
    /**
     * Listeners may remove themselves while being called.
     */
    private final List<AppStatusListener> mListeners = new CopyOnWriteArrayList<>();

    private AppStatus() {
    }

    public static AppStatus getInstance() {
        return sInstance;
    }

    public synchronized void init(Application application) {
        // Calling init again with the same Application does nothing, so the callbacks are not
        // registered twice. A different Application resets the count and registers a new set.
        if (application == null || application == mApplication) {
            return;
        }
        mApplication = application;
        mStartedCount = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCurrentActivity = new WeakReference<>(activity);
                for (AppStatusListener listener : mListeners) {
                    listener.onActivityCreated(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment: only the start that moves the count from 0 to 1 reports a return
                // to the foreground, for example the first launch or a return from the home
                // screen.
                if (mStartedCount++ == 0) {
                    for (AppStatusListener listener : mListeners) {
                        listener.onBackToForeground();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = new WeakReference<>(activity);
                for (AppStatusListener listener : mListeners) {
                    listener.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (AppStatusListener listener : mListeners) {
                    listener.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps the count from going below zero when a stop arrives without a
                // counted start, such as for an activity started before init. Only the stop that
                // moves the count from 1 to 0 reports the background.
                if (mStartedCount > 0 && --mStartedCount == 0) {
                    for (AppStatusListener listener : mListeners) {
                        listener.onBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the one held, so destroying some
                // other activity keeps the current reference.
                if (mCurrentActivity.get() == activity) {
                    mCurrentActivity = new WeakReference<>(null);
                }
                for (AppStatusListener listener : mListeners) {
                    listener.onActivityDestroyed(activity);
                }
            }
        });
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * The activity created or resumed last, while it is not destroyed.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public boolean isAppInBackground() {
        return mStartedCount == 0;
    }

    public void addAppStatusListener(AppStatusListener listener) {
        // A listener that is already present is not added again, so it gets one call per event.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeAppStatusListener(AppStatusListener listener) {
        mListeners.remove(listener);
    }
}
