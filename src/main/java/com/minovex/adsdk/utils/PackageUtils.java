/*
 * Reports facts about the app and the device: package version, debuggable flag, language, SIM or
 * locale country, device class, OS level and total RAM. PackageInfo is fetched through
 * initPackageInfo and cached in a static field that both version getters share. A failed lookup
 * leaves the field null, so the next call tries again. Several methods return a default value
 * instead of throwing when a system service or lookup fails.
 */
package com.minovex.adsdk.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minovex.adsdk.debug.AdDebugManager;

import java.util.Locale;

public class PackageUtils {
    /**
     * Filled by initPackageInfo on first use, then reused for the life of the process.
     */
    private static PackageInfo sPackageInfo;

    private static void initPackageInfo(Context context) {
        if (sPackageInfo == null) {
            try {
                sPackageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                //如果包名错误会抛出异常
                sPackageInfo = null;
            }
        }
    }

    public static String getLanguage() {
        return  Locale.getDefault().getLanguage();
    }

    /**
     * Uses the SIM's ISO country code first. If there is no TelephonyManager, the code is empty,
     * or the call fails, it falls back to the default locale's country code, which can itself be
     * empty.
     */
    public static String getSimCountry(Context context){
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simCountry = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(simCountry)) {
                    return simCountry;
                }
            }
        }catch (Exception | Error e){
            e.printStackTrace();
        }
        return Locale.getDefault().getCountry();
    }


    /**
     * Returns "other" in TV UI mode, "tablet" when the system screen size class is large or
     * extra-large, and "mobile" otherwise. Any exception, including a missing UiModeManager,
     * leaves the default "mobile".
     */
    public static String getDevice(Context context) {
        String device = "mobile";
        try {
            UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                device = "other";
            } else {
                boolean isTablet = (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                if (isTablet) {
                    device = "tablet";
                } else {
                    device = "mobile";
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return device;
    }

    /**
     * true: 当前是release包false:当前是debug包
     */
    public static boolean isApkInRelease(Application context) {
        // Release means the FLAG_DEBUGGABLE bit is clear in the application flags; if reading the
        // info throws, the result is false, the same as a debug build.
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取版本号对应的versionCode
     */
    public static String getAppVersionCode(Context context) {
        initPackageInfo(context);
        if (sPackageInfo == null) return "";

        String versionCode;
        // From API 28 the long version code is used, which also carries the major version in its
        // high 32 bits; older devices read the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = (sPackageInfo.getLongVersionCode()) + "";
        } else {
            versionCode = sPackageInfo.versionCode + "";
        }
        return versionCode;
    }

    /**
     * 获取本地软件版本名称
     *
     * @param context 上下文
     * @return 当前应用的版本名称
     */
    public static String getAppVersionName(Context context) {
        initPackageInfo(context);
        if (sPackageInfo == null) return "";

        // 当前应用的版本名称
        return sPackageInfo.versionName;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取设备OS sdk int
     */
    public static int getDeviceOS() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备RAM（单位为MB）
     */
    public static double getDeviceRAM(Context context) {
        // A positive debug RAM value from AdDebugManager overrides the real reading. Otherwise
        // total memory in bytes is divided by 1,000,000, so 4,000,000,000 bytes reports 4000.0; -1
        // means the figure could not be read.
        if (AdDebugManager.get().getDebugRam() > 0) {
            return AdDebugManager.get().getDebugRam();
        }
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return -1;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.totalMem / (float) 1000000;
        } else {
            return -1;
        }
    }

}
