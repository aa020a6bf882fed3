/*
 * Counts started activities through application lifecycle callbacks to tell foreground from
 * background, and turns each transition into listener calls: cold start, return to foreground,
 * return after a long absence, going to background, and a repeating foreground timer.
 * observeActivityLifeCycle must be called with the application before any of this happens.
 * setAppLifeListener supplies the receiver, and while it is null no listener event fires and no
 * timer is posted. All state lives in the singleton and is read by the lifecycle callbacks and by
 * the main-looper handler.
 */
package com.drarania.analyze.inner.opportunity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drarania.analyze.AnalyzeManager;
import com.drarania.analyze.inner.InnerAnalyzeManager;
import com.drarania.analyze.inner.event.AppEngagementEvent;
import com.drarania.analyze.util.DebugUtil;
import com.drarania.analyze.util.SharedUtil;

/**
 * Tracks started activities to tell foreground from background and raises the listener's lifecycle
 * events. Activities for which isIgnoredActivity is true are ignored in every callback.
 */
public class AnalyzeLifeCycleManager {

    private static volatile AnalyzeLifeCycleManager sAnalyzeLifeCycleManager;
    private IInnerEventOpportunity mIInnerEvent;

    /**
     * Started minus stopped non-ignored activities; when it drops to zero, outside a configuration
     * change, the app counts as backgrounded.
     */
    private int mActivityCount;

    /**
     * Set when the first non-ignored activity is created and never reset, so the cold-start event
     * fires at most once per process.
     */
    private volatile boolean isFirstActivityOnCreate;
    /**
     * Starts false, so the first onActivityStarted after a cold start raises no back-to-foreground
     * events.
     */
    private volatile boolean isAppInBackground;

    private long mLastBackgroundTime;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static AnalyzeLifeCycleManager getInstance() {
        if (sAnalyzeLifeCycleManager == null) {
            synchronized (AnalyzeLifeCycleManager.class) {
                if (sAnalyzeLifeCycleManager == null) {
                    sAnalyzeLifeCycleManager = new AnalyzeLifeCycleManager();
                }
            }
        }

        return sAnalyzeLifeCycleManager;
    }

    private AnalyzeLifeCycleManager() {
    }

    /**
     * 设置生命周期监听
     */
    public void setAppLifeListener(IInnerEventOpportunity event) {
        mIInnerEvent = event;
    }

    /**
     * app生命周期
     */
    public void observeActivityLifeCycle(Application application) {
        application.registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (InnerAnalyzeManager.getInstance().isIgnoredActivity(activity.getClass())) {
                    return;
                }

                if (!isFirstActivityOnCreate) {
                    setAppStartSourceFromIntent(activity.getIntent());
                    if (mIInnerEvent != null) {
                        mIInnerEvent.onColdStartToForeground();
                        // Starts the repeating foreground timer, which keeps running until the app
                        // goes to background.
                        notifyDelayInnerEvent();
                    }
                    isFirstActivityOnCreate = true;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (InnerAnalyzeManager.getInstance().isIgnoredActivity(activity.getClass())) {
                    return;
                }

                mActivityCount++;
                if (mActivityCount > 0) {
                    if (isAppInBackground) {
                        isAppInBackground = false;
                        //前台事件开始
                        if (mIInnerEvent != null) {
                            notifyDelayInnerEvent();
                            // Example: backgrounded at 10,000 ms and started again at 70,000 ms
                            // gives a 60,000 ms gap, which fires the long-absence event only if it
                            // exceeds getSesStartTime(); abs keeps a clock set backwards from
                            // producing a negative gap.
                            if (Math.abs(System.currentTimeMillis() - mLastBackgroundTime) > DebugUtil.getSesStartTime()) {
                                mIInnerEvent.onBackMoreThanTimeToForeground();
                            }

                            // The start source is taken from the activity that brought the app
                            // back, before onBackToForeground is raised.
                            setAppStartSourceFromIntent(activity.getIntent());
                            mIInnerEvent.onBackToForeground();
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (InnerAnalyzeManager.getInstance().isIgnoredActivity(activity.getClass())) {
                    return;
                }

                mActivityCount--;
                // An activity stopped to be recreated for a configuration change keeps the app in
                // front.
                isAppInBackground = mActivityCount <= 0 && !activity.isChangingConfigurations();
                // The background time, timer cancel and saved event count are only updated when a
                // listener is set.
                if (isAppInBackground && mIInnerEvent!=null) {
                    mLastBackgroundTime = System.currentTimeMillis();
                    // Stops the foreground timer; this clears every pending message on mHandler,
                    // not only the timer.
                    cancelDelayInnerEvent();
                    // Drops the push-click extra so a later return through the same intent is
                    // recorded as source 1.
                    removeAppStartSourceFromIntent(activity.getIntent());
                    mIInnerEvent.onBackground();
                    // Persists the current event count each time the app goes to background.
                    SharedUtil.putLong(application, "key_event_num", AnalyzeManager.getEventNum());
                }
            }
        });
    }

    private void notifyDelayInnerEvent() {
            // Re-posts itself after each run, so onForegroundMoreThanTime fires every
            // TIME_SPACE_APP_ENGAGEMENT ms on the main thread until cancelDelayInnerEvent clears
            // the handler.
            mHandler.postDelayed(()->{
                mIInnerEvent.onForegroundMoreThanTime();
                notifyDelayInnerEvent();
            }, AppEngagementEvent.TIME_SPACE_APP_ENGAGEMENT);
    }

    private void setAppStartSourceFromIntent(Intent sourceIntent) {
        // A true push-click extra sets source 2 and is then removed so it is read only once;
        // anything else, including a null intent, sets source 1.
        if (null != sourceIntent
                && sourceIntent.getBooleanExtra("hms_push_click_intent", false)) {
            InnerAnalyzeManager.getInstance().setAppStartSource(2);
            sourceIntent.removeExtra("hms_push_click_intent");
        } else {
            InnerAnalyzeManager.getInstance().setAppStartSource(1);
        }
    }

    private void removeAppStartSourceFromIntent(Intent sourceIntent) {
        if (null != sourceIntent) {
            sourceIntent.removeExtra("hms_push_click_intent");
        }
    }

    private void cancelDelayInnerEvent() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * True once any non-ignored activity has been created, even if the app has since gone to
     * background.
     */
    public boolean isAppEnterFront() {
        return isFirstActivityOnCreate;
    }

    /**
     * No-op base, so the anonymous callback only overrides the three events it uses.
     */
    private static class SimpleActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
