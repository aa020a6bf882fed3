/*
 * Reads a debug switch from shared preferences to shorten the session gap while testing; both
 * values are in milliseconds, 60000 and 1800000.
 */
package com.drarania.analyze.util;

import android.content.Context;
import android.text.TextUtils;

import com.drarania.analyze.AnalyzeManager;

public class DebugUtil {
    private static final int SES_START_TIME_DEBUG = 60 * 1000;
    private static final int SES_START_TIME = 30 * 60 * 1000;

    /**
     * The background time after which a return starts a new session: 1 min when the debug screen's
     * switch is on ("1" under key_analyze_debug_time), else 30 min.
     */
    public static int getSesStartTime() {
        Context context = AnalyzeManager.getContext();
        // With no context yet, or with any stored value other than "1" (none at all included), the
        // normal 30 min applies.
        if (context != null && TextUtils.equals("1", SharedUtil.getString(context, "key_analyze_debug_time", ""))) {
            return SES_START_TIME_DEBUG;
        }
        return SES_START_TIME;
    }
}
