/*
 * Carries three raw, unparsed strings together (the ad config, price and UAC payloads), set once
 * in the constructor and returned unchanged by the getters with no checks.
 */
package com.minovex.adsdk.core.config.parse;

public class AdConfigMulti {
    private String mAdConfig;
    private String mAdPrice;
    private String mAdUac;

    public AdConfigMulti(String adConfig, String adPrice, String adUac) {
        this.mAdConfig = adConfig;
        this.mAdPrice = adPrice;
        this.mAdUac = adUac;
    }

    public String getAdConfig() {
        return mAdConfig;
    }

    public String getAdPrice() {
        return mAdPrice;
    }

    public String getAdUac() {
        return mAdUac;
    }
}
