/*
 * Wraps a private SharedPreferences file reserved for the purchase library, read and written by
 * string key.
 */
package com.drarania.purchase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 封装，使用本库自己的文件
 */
class SharedProxy {

    private static final String DEFAULT_SHARED_NAME = "learnings_purchase";

    private final SharedPreferences mSharedPreferences;

    private SharedProxy(Context context, String name) {
        // Only the application context is used, so the proxy does not hold the caller's component.
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static SharedProxy getDefaultSharedProxy(Context context) {
        return new SharedProxy(context, DEFAULT_SHARED_NAME);
    }

    String getString(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    void setString(String key, String value) {
        // apply() writes to disk in the background, and getString sees the new value at once.
        mSharedPreferences.edit().putString(key, value).apply();
    }

    void remove(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }
}
