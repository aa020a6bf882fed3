/*
 * Counts started activities through Application lifecycle callbacks and asks WorkHandler to upload
 * the newest events on three occasions: the first activity start, any resume at least ten seconds
 * after the last such request, and each stop that leaves no started activity. activityCount,
 * firstActivity and resumeTime are shared by those callbacks, and nothing happens until
 * observeActivityLifeCycle is given the Application.
 */
package com.drarania.learningsanalyze.inner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.drarania.learningsanalyze.DebugStats;
import com.drarania.learningsanalyze.tasks.WorkHandler;
import com.drarania.learningsanalyze.util.LogUtil;

public class ActivityLifeCycleManager {
    private static final String TAG = "ActivityLifeCycleManager";
    /**
     * Activities past onActivityStarted and not yet stopped; zero or below means the app has no
     * started activity left.
     */
    private int activityCount;
    private boolean firstActivity = true; // 防止多次触发startAutoUploadNewestEvents
    // 上次因前台切换触发上报的时间，用于限制 onActivityResumed 中的上报频率
    private long resumeTime = 0;

    private ActivityLifeCycleManager() {

    }

    /**
     * The holder class is initialized on the first call, so the single instance is created lazily
     * and only once.
     */
    public static ActivityLifeCycleManager getInstance() {
        return InstanceHolder.INSTANCE;

    }

    private static class InstanceHolder {
        private static final ActivityLifeCycleManager INSTANCE = new ActivityLifeCycleManager();
    }

    /**
     * Each call registers a separate callback set, so a second call would count every start and
     * stop twice.
     */
    public void observeActivityLifeCycle(final Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogUtil.i(TAG, "onActivityCreated");

            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtil.i(TAG, "onActivityStarted");
                activityCount++;
                if (firstActivity) {
                    WorkHandler.getInstance().startAutoUploadNewestEvents(300L, false);
                    firstActivity = false;
                    // Stamping the time here keeps the resume that follows this first start from
                    // sending a second request.
                    resumeTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtil.i(TAG, "onActivityResumed");
                // Example: the first start at 0 ms stamps 0; a resume at 200 ms is skipped, while
                // a resume at 12000 ms triggers and stamps 12000.
                if (System.currentTimeMillis() - resumeTime >= 10 * 1000) {
                    WorkHandler.getInstance().startAutoUploadNewestEvents(300L, false);
                    resumeTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtil.i(TAG, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogUtil.i(TAG, "onActivityStopped");
                activityCount--;
                if (activityCount <= 0) {
                    // 切到后台,立即上报一次
                    WorkHandler.getInstance().startAutoUploadNewestEvents(300L, false);
                }
                // Only with logging on, a background thread waits five seconds and then shows the
                // debug stats.
                if (activityCount <= 0 && LogUtil.isShowLog()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            DebugStats.get().displayStatsInfo();
                        }
                    }).start();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LogUtil.i(TAG, "onActivitySaveInstanceState");

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogUtil.i(TAG, "onActivityDestroyed");


            }

        });
    }

}
