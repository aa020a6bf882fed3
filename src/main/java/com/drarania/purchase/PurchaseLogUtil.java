/*
 * Logs at info level only when enabled. Debug builds always log, since setShowLog cannot turn
 * logging off there.
 */
package com.drarania.purchase;

import android.util.Log;

/**
 * 日志工具，只在开启日志时输出
 */
public class PurchaseLogUtil {

    private static boolean sShowLog = BuildConfig.DEBUG;

    public static void setShowLog(boolean showLog) {
        sShowLog = showLog || BuildConfig.DEBUG;
    }

    public static void log(String tag, String msg) {
        if (sShowLog) {
            Log.i(tag, msg);
        }
    }
}
