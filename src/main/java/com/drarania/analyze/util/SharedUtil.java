/*
 * Stores and reads string and long values in one private SharedPreferences file. Each method opens
 * the file on first use with the Context it is given, and later calls reuse that stored instance,
 * ignoring the Context they pass.
 */
package com.drarania.analyze.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {
    private static final String KEY_FILE_NAME = "minovex_analyze";
    /**
     * Shared by every caller and set once by the first method that finds it null.
     */
    private static SharedPreferences preferences;

    private static void init(Context context) {
        preferences = context.getSharedPreferences(KEY_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        if (preferences == null) {
            init(context);
        }
        // apply() updates the in-memory value at once and writes to disk in the background, giving
        // no success result.
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        if (preferences == null) {
            init(context);
        }
        return preferences.getString(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        if (preferences == null) {
            init(context);
        }
        preferences.edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        if (preferences == null) {
            init(context);
        }
        return preferences.getLong(key, defValue);
    }
}
