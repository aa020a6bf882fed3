/*
 * Gives a sampling number from 0 to 9999 that changes when the UTC date changes. It is saved in
 * shared preferences as "date_number", where the date is whatever DateUtils.getUTCDate returns.
 */
package com.minovex.adsdk.utils;

import android.app.Application;
import android.text.TextUtils;

import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.SharedPreferencesUtils;

import java.util.Random;

public class SampleUtils {
    private static final String KEY_EVENT_SAMPLE = "adsdk_sample_random_number";
    /**
     * Process-wide cache. Once set, it is returned without checking the date again, so a new day
     * is picked up only by a new process.
     */
    private static Integer sSampleRandom;

    /**
     * 每天刷新一次取样基数
     */
    public static int getRandomNumberForSample() {
        if (null != sSampleRandom)
            return sSampleRandom;

        Application application = AppStatus.getInstance().getApplication();

        String storedValue = SharedPreferencesUtils.getString(application, KEY_EVENT_SAMPLE, "");
        int random = new Random().nextInt(10_000);
        String now = DateUtils.getUTCDate();
        if (TextUtils.isEmpty(storedValue)) {
            sSampleRandom = random;
            SharedPreferencesUtils.setString(application, KEY_EVENT_SAMPLE, now + "_" + random);
        } else {
            // A stored value such as "<date>_4321" whose date matches today yields 4321; a
            // different date draws a fresh number and stores it.
            String date = storedValue.split("_")[0];
            int cacheRandom = Integer.parseInt(storedValue.split("_")[1]);
            if (TextUtils.equals(date, now)) {
                sSampleRandom = cacheRandom;
            } else {
                sSampleRandom = random;
                SharedPreferencesUtils.setString(application, KEY_EVENT_SAMPLE, now + "_" + random);
            }
        }
        return sSampleRandom;
    }
}
