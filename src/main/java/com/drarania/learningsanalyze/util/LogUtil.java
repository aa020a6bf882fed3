/*
 * Wraps android.util.Log behind one static flag, which starts false, so nothing is written until
 * setIsShowLog(true) is called. Most methods prefix the tag with "learnings-"; printEvent does
 * not.
 */
package com.drarania.learningsanalyze.util;

import android.os.Bundle;
import android.util.Log;

public class LogUtil {

    private static boolean isShowLog;
    private static final String LEARNINGS = "learnings-";

    public static void setIsShowLog(boolean isShowLog) {
        LogUtil.isShowLog = isShowLog;
    }

    public static void i(String tag, String msg) {
        if (isShowLog) {
            Log.i(LEARNINGS + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isShowLog) {
            Log.w(LEARNINGS + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isShowLog) {
            Log.e(LEARNINGS + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isShowLog) {
            Log.e(LEARNINGS + tag, msg, tr);
        }
    }

    /**
     * Logs at error level with an empty message under the fixed tag "learnings-Exception".
     */
    public static void printStackTrace(Exception e) {
        if (isShowLog) {
            Log.e(LEARNINGS + "Exception", "", e);
        }
    }

    public static boolean isShowLog() {
        return isShowLog;
    }

    /**
     * Logs at debug level with the event name as the tag, without the prefix; params must be
     * non-null when logging is on, since its toString is called.
     */
    public static void printEvent(String name, Bundle params) {
        if (isShowLog) {
            Log.d(name, "name = " + name + "\n" +
                    params.toString());
        }
    }
}
