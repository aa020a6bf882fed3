/*
 * Keeps a running ad revenue total in config storage and, after each addition, checks two kinds of
 * uac thresholds whose reported state lives in SharedPreferences. initTasks swaps in the
 * thresholds and hands a first-open time to DataRepository; until then the thresholds come from an
 * empty config. Every state-changing method is synchronized on the singleton, so concurrent
 * revenue reports are added one at a time, while getLtv only reads.
 */
package com.minovex.adsdk.ltv;

import android.content.Context;

import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.SharedPreferencesUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.parse.AdUac;
import com.minovex.adsdk.utils.ConfigUtils;
import com.minovex.adsdk.utils.FileUtils;
import com.minovex.adsdk.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Adds the ad revenue up (minovex_total_ltv, USD) and fires the uac events:
 * uacLtvDays {"<days>": {"<cohort>": ltv}} fires grt_25_adsvalue_<cohort> once, when the total
 * reaches ltv within <days> days of the first open; uacLtvRepeat [ltv, …] fires
 * grt_30_adsvalue_<ltv*10000> each time the revenue since its last report reaches ltv.
 */
public class LTVManager {
    private static final String TAG = "ADSDK.LTVManager";
    private static final String KEY_DAY_REPORTED = "minovex_uac_day_reported_";
    private static final String KEY_REPEAT_VALUE = "minovex_uac_repeat_value_";
    private static final String KEY_FIRST_OPEN_TIME = "minovex_first_open_time";

    public interface LtvListener {
        void onLtv(double ltv);
    }

    private static final LTVManager sInstance = new LTVManager();

    private AdUac mAdUac = AdUac.fromString("{}");

    private LTVManager() {
    }

    public static LTVManager get() {
        return sInstance;
    }

    private Context getContext() {
        return AppStatus.getInstance().getApplication();
    }

    private double getTotal() {
        try {
            // A stored value that is not a number reads as 0, and the next addRevenue then saves
            // just its own revenue.
            return Double.parseDouble(ConfigUtils.getTotalLTV(getContext()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Older versions kept the revenue in the file adsdk_statistic_ad_price; it moves into the total.
     */
    public synchronized void migration() {
        Object old = FileUtils.read(FileUtils.ADSDK_AD_PRICE_FILE_NAME);
        if (old instanceof Number && ((Number) old).doubleValue() > 0) {
            ConfigUtils.setTotalLTV(getContext(), getTotal() + ((Number) old).doubleValue());
            // Writing 0 back makes the move happen once: a later call finds 0 and adds nothing.
            FileUtils.write(0d, FileUtils.ADSDK_AD_PRICE_FILE_NAME);
        }
    }

    /**
     * Takes the uac thresholds. Living days count from the install time, or, when it is unknown,
     * from the first time this ran.
     */
    public synchronized void initTasks(AdUac adUac) {
        mAdUac = adUac;
        // An install time of 0 or less, or no InitParameter yet, falls back to the stored
        // first-open time, but only when a context exists.
        long firstOpenTime = AdConfigManager.getInstance().getInitParameter() != null
                ? AdConfigManager.getInstance().getInitParameter().getInstallTime() : 0;
        if (firstOpenTime <= 0 && getContext() != null) {
            String stored = SharedPreferencesUtils.getString(getContext(), KEY_FIRST_OPEN_TIME, "");
            try {
                // When nothing parseable is stored, the current time is saved and reused on later
                // starts, so the day count keeps its origin.
                firstOpenTime = Long.parseLong(stored);
            } catch (NumberFormatException e) {
                firstOpenTime = System.currentTimeMillis();
                SharedPreferencesUtils.setString(getContext(), KEY_FIRST_OPEN_TIME, String.valueOf(firstOpenTime));
            }
        }
        // Passed on even when no context was available, in which case it may stay 0 or below.
        DataRepository.get().setFirstOpenTime(firstOpenTime);
    }

    public synchronized void addRevenue(double revenue) {
        // Non-positive revenue changes nothing and fires no event.
        if (revenue <= 0 || getContext() == null) {
            return;
        }
        double total = getTotal() + revenue;
        ConfigUtils.setTotalLTV(getContext(), total);
        LogUtil.i(TAG, "revenue " + revenue + " total " + total);
        // Day tasks compare against the new total, while repeat tasks get only this increment.
        checkDayTasks(total);
        checkRepeatTasks(revenue);
    }

    private void checkDayTasks(double total) {
        int livingDays = DataRepository.get().getLivingDays();
        Iterator<String> days = mAdUac.mUacLtvDays.keys();
        while (days.hasNext()) {
            String day = days.next();
            JSONObject cohorts = mAdUac.mUacLtvDays.optJSONObject(day);
            int dayLimit;
            try {
                dayLimit = Integer.parseInt(day);
            } catch (NumberFormatException e) {
                continue;
            }
            // A day whose limit has been reached is skipped: with dayLimit 7, living days 0 to 6
            // can fire and day 7 on cannot. Non-numeric day keys are skipped too.
            if (cohorts == null || livingDays >= dayLimit) {
                continue;
            }
            Iterator<String> names = cohorts.keys();
            while (names.hasNext()) {
                String cohort = names.next();
                String key = KEY_DAY_REPORTED + day + "_" + cohort;
                // A cohort value that is not a number defaults to Double.MAX_VALUE and so never
                // fires, and the stored flag limits each day and cohort pair to one report.
                // Example: {"3": {"a": 0.5}} with total 0.6 on living day 1 stores the flag for
                // day 3, cohort a, and reports.
                if (total >= cohorts.optDouble(cohort, Double.MAX_VALUE)
                        && SharedPreferencesUtils.getString(getContext(), key, "").isEmpty()) {
                    SharedPreferencesUtils.setString(getContext(), key, "1");
                    Stats.statsUACDayReport(total, cohort, String.valueOf(livingDays), day);
                }
            }
        }
    }

    private void checkRepeatTasks(double revenue) {
        for (Double threshold : mAdUac.mUacLtvRepeat) {
            // One counter per threshold, keyed by the threshold's Double text.
            String key = KEY_REPEAT_VALUE + threshold;
            double value;
            try {
                value = Double.parseDouble(SharedPreferencesUtils.getString(getContext(), key, "0")) + revenue;
            } catch (NumberFormatException e) {
                value = revenue;
            }
            // Example: threshold 0.05, stored 0.03 and revenue 0.04 give 0.07, which reports
            // (0.05, 0.07) and resets the counter to 0, so the 0.02 above the threshold is
            // dropped.
            if (value >= threshold) {
                Stats.statsUACRepeatReport(threshold, value);
                value = 0;
            }
            SharedPreferencesUtils.setString(getContext(), key, String.valueOf(value));
        }
    }

    /**
     * The total so far, on the main thread.
     */
    public void getLtv(LtvListener listener) {
        if (listener == null) {
            return;
        }
        // Read on the calling thread; only the listener call is posted to the main handler.
        double total = getContext() == null ? 0 : getTotal();
        Utils.getMainHandler().post(() -> listener.onLtv(total));
    }
}
