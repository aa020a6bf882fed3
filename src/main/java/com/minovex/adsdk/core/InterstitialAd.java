/*
 * Public wrapper for one interstitial placement that forwards every call to a strategy built by
 * DefaultStrategyFactory.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.IADListener;

public class InterstitialAd {

    private InterLoadApi mInterLoadApi;

    public InterstitialAd(String pid) {
        LoadStrategyFactory factory = new DefaultStrategyFactory();
        mInterLoadApi = factory.createInterLoadApi(pid);
    }

    public AdUnit show() {
        return mInterLoadApi.show();
    }

    public void load() {
        mInterLoadApi.load();
    }

    /**
     * @return 把已ready的广告返回，没有则返回null
     */
    public AdUnit isReady() {
        return mInterLoadApi.isReady(true);
    }

    /**
     * Same as isReady but passes false; both return the ready ad unit, or null when there is none.
     */
    public AdUnit isValid() {
        return mInterLoadApi.isReady(false);
    }

    public void setAdListener(IADListener listener) {
        mInterLoadApi.setAdListener(listener);
    }
}
