/*
 * Stores string values for the SDK in one private SharedPreferences file, separate from the host's
 * preferences.
 */
package com.minovex.adsdk.common;

import android.content.Context;

/**
 * The ad SDK's own preferences file.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "minovex_adsdk";

    public static void setString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a getString
        // right after sees the new value.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
