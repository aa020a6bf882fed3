/*
 * Keeps three string settings in shared preferences under fixed keys: a config id, a UAC version
 * id and a running LTV total. When nothing has been stored, the getters return "" for the two ids
 * and "0" for the LTV.
 */
package com.minovex.adsdk.utils;

import android.content.Context;

import com.minovex.adsdk.common.SharedPreferencesUtils;

public class ConfigUtils {
    private static final String SHARED_KEY_CONFIG_ID = "minovex_ad_config_id";
    private static final String SHARED_KEY_UAC_VERSION_ID = "minovex_uac_version_id";
    private static final String SHARED_KEY_TOTAL_LTV = "minovex_total_ltv";

    public static void setConfigId(Context context, String id) {
        SharedPreferencesUtils.setString(context, SHARED_KEY_CONFIG_ID, id);
    }

    public static String getConfigId(Context context) {
        return SharedPreferencesUtils.getString(context, SHARED_KEY_CONFIG_ID, "");
    }

    public static void setUacVersionId(Context context, String id) {
        SharedPreferencesUtils.setString(context, SHARED_KEY_UAC_VERSION_ID, id);
    }

    public static String getUacVersionId(Context context) {
        return SharedPreferencesUtils.getString(context, SHARED_KEY_UAC_VERSION_ID, "");
    }

    public static String getTotalLTV(Context context) {
        return SharedPreferencesUtils.getString(context, SHARED_KEY_TOTAL_LTV, "0");
    }

    /**
     * The double is stored as its String.valueOf text, so 0.25 is saved as "0.25" and callers of
     * getTotalLTV must parse it back into a number.
     */
    public static void setTotalLTV(Context context, double totalLTV) {
        SharedPreferencesUtils.setString(context, SHARED_KEY_TOTAL_LTV, String.valueOf(totalLTV));
    }

}
