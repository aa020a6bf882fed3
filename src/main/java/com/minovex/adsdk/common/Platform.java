/*
 * Maps each ad network to its lowercase config name. fromStr turns a config string into a
 * constant, and valid tells a known network from UNKNOWN.
 */
package com.minovex.adsdk.common;

import android.text.TextUtils;

/**
 * Ad networks. The name is the "requestNetwork" string of the ad config.
 */
public enum Platform {
    FACEBOOK("facebook"),
    ADMOB("admob"),
    ADMOBMEDIATION("admobmediation"),
    UNITY("unity"),
    MOPUB("mopub"),
    APPLOVIN("applovin"),
    IRONSOURCE("ironsource"),
    BUAD("buad"),
    PANGLE("pangle"),
    GDTAD("gdtad"),
    VUNGLE("vungle"),
    SMAATO("smaato"),
    CRITEO("criteo"),
    CHARTBOOST("chartboost"),
    FYBER("fyber"),
    INMOBI("inmobi"),
    AMAZON("amazon"),
    MINTEGRAL("mintegral"),
    TAPJOY("tapjoy"),
    YANDEX("yandex"),
    SIGMOB("sigmob"),
    KUAISHOU("kuaishou"),
    PUBMATIC("pubmatic"),
    LEARNINGS("learnings"),
    BIDMACHINE("bidmachine"),
    OPPO("oppo"),
    MAIO("maio"),
    TOPON("topon"),
    NEND("nend"),
    ABUAD("abuad"),
    APS("aps"),
    MYTARGET("mytarget"),
    DISPLAYIO("displayio"),
    UNKNOWN("unknown");

    /**
     * Unlike Enum.name(), which gives the constant's name such as "ADMOBMEDIATION", this field
     * holds the lowercase config string such as "admobmediation".
     */
    public final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * False only for UNKNOWN, which fromStr returns for every name it cannot match.
     */
    public boolean valid() {
        return this != UNKNOWN;
    }

    /**
     * Never null: a name that matches no platform (case ignored) gives UNKNOWN.
     */
    public static Platform fromStr(String name) {
        // Null or empty input gives UNKNOWN without a search. Otherwise the search walks values()
        // in declaration order, so "AdMob" yields ADMOB and "unknown" itself yields UNKNOWN.
        if (!TextUtils.isEmpty(name)) {
            for (Platform platform : values()) {
                if (platform.name.equalsIgnoreCase(name)) {
                    return platform;
                }
            }
        }
        return UNKNOWN;
    }
}
