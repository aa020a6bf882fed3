/*
 * Computes the epoch millisecond at which the current UTC day began, and when LogUtil's flag is on
 * also logs that instant as local time and as a raw timestamp.
 */
package com.drarania.learningsanalyze.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String TAG = "DateUtil";
    private static final int ONE_DAY = 24 * 3600 * 1000;

    public static long getUtcZeroTime() {
        long time = System.currentTimeMillis();
        if (LogUtil.isShowLog()) {
            Date date = new Date(time - time % (ONE_DAY));
            LogUtil.i(TAG, "Utc zero 对应本地时间  = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date));
            LogUtil.i(TAG, "Utc zero 对应时间戳  = " + date.getTime());
        }
        // Taking the remainder of one day drops the time already elapsed in the UTC day, so
        // 90000000 ms becomes 90000000 - 3600000 = 86400000.
        return time - time % (ONE_DAY);
    }
}
