package com.minovex.adsdk.utils;

import android.os.Handler;
import android.os.Looper;

public class Utils {
    /**
     * Bound to the main looper at class load, whichever thread loads the class.
     */
    private final static Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static boolean mainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler getMainHandler() {
        return sMainHandler;
    }

    /**
     * remove the pending task, then post it to the main looper with the given delay
     */
    public static void postDelayedInMainLooper(Runnable task, long delayMillis) {
        // Removing first makes repeated calls reschedule instead of stacking, so only the latest
        // delay applies.
        sMainHandler.removeCallbacks(task);
        sMainHandler.postDelayed(task, delayMillis);
    }
}
