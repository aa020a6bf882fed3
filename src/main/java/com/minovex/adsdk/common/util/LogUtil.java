/*
 * Wraps android.util.Log behind one switch, so the SDK writes nothing to logcat unless the host
 * turns logging on.
 */
package com.minovex.adsdk.common.util;

import android.util.Log;

/**
 * The ad SDK's log, silent until setShowLog(true).
 */
public class LogUtil {
    private static final String PREFIX = "adsdk-";
    /**
     * Volatile so a change made on one thread is seen at once by threads that log.
     */
    private static volatile boolean isShowLog;

    public static void setShowLog(boolean showLog) {
        isShowLog = showLog;
    }

    public static boolean isShowLog() {
        return isShowLog;
    }

    public static void i(String tag, String msg) {
        if (isShowLog) {
            // Every tag gets the prefix, so "ADSDK.AbsLoadStrategy" logs as
            // "adsdk-ADSDK.AbsLoadStrategy".
            Log.i(PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isShowLog) {
            Log.w(PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isShowLog) {
            Log.e(PREFIX + tag, msg);
        }
    }
}
