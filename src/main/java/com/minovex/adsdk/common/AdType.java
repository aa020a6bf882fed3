/*
 * Each constant's name field holds its config string. valid excludes UNKNOWN, and fromStr maps
 * config text back to a constant.
 */
package com.minovex.adsdk.common;

import android.text.TextUtils;

/**
 * Ad formats. The name is the "placementType"/"adType" string of the ad config.
 */
public enum AdType {
    REWARDED("rewarded"),
    INTERSTITIAL("interstitial"),
    BANNER("banner"),
    NATIVE("native"),
    UNKNOWN("unknown");

    public final String name;

    AdType(String name) {
        this.name = name;
    }

    public boolean valid() {
        return this != UNKNOWN;
    }

    /**
     * Never null: a name that matches no type (case ignored) gives UNKNOWN.
     */
    public static AdType fromStr(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (AdType type : values()) {
                // Matching ignores case, so "Rewarded" and "REWARDED" both give REWARDED; null or
                // empty input skips the loop.
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
