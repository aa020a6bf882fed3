/*
 * Reads device and app facts: the installed app's version code, the OS API level, and the default
 * locale's country and language.
 */
package com.norroro.merge3;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class Helper {
    public static long getVersionCode(Activity activity) {
        long longVersionCode = 0;
        try {
            PackageInfo packageInfo = activity.getApplicationContext().getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long version code is read; older releases only offer the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                longVersionCode = packageInfo.getLongVersionCode();
            else
                longVersionCode = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is logged and 0 is returned.
            Log.e("",e.getMessage());
        }

        return longVersionCode;
    }

    public static int GetAndroidCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getCountry() {
        // The country is lower-cased, so "US" becomes "us"; the language is returned unchanged.
        return Locale.getDefault().getCountry().toLowerCase();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
