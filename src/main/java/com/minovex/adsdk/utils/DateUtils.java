/*
 * Date helpers built on the current system clock: a UTC day stamp and a whole-day count since the
 * first open.
 */
package com.minovex.adsdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Today in UTC as yyyyMMdd.
     */
    public static String getUTCDate() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. UTC
        // keeps the stamp the same across device time zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Whole days since the first open: 0 on that day.
     */
    public static int calculateInstallDay(long firstOpenMillis) {
        // Integer division truncates, so 36 hours gives 1. A first open in the future gives a
        // count of 0 or less, which is clamped to 0.
        long days = (System.currentTimeMillis() - firstOpenMillis) / DAY_MILLIS;
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, days));
    }
}
