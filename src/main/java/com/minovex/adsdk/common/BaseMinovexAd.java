/*
 * Static switches shared across the SDK. The log switch reads and writes LogUtil's setting, while
 * test mode is a volatile field kept here, false until it is set.
 */
package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.LogUtil;

/**
 * The SDK-wide flags. The log flag is LogUtil's own.
 */
public class BaseMinovexAd {
    private static volatile boolean sTestMode;

    public static void setIsShowLog(boolean showLog) {
        LogUtil.setShowLog(showLog);
    }

    public static boolean isShowLog() {
        return LogUtil.isShowLog();
    }

    public static void setIsTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static boolean isTestMode() {
        return sTestMode;
    }
}
