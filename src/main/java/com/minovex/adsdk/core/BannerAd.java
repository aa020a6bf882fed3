/*
 * Gives the host one object per banner placement. The banner strategy is built once at
 * construction, and every host call after that goes to it.
 */
package com.minovex.adsdk.core;

import android.view.ViewGroup;

import com.minovex.adsdk.common.IADListener;

/**
 * Thin facade: every call delegates to the BannerLoadApi built by DefaultStrategyFactory.
 */
public class BannerAd {

    private BannerLoadApi mBannerLoadApi;

    public BannerAd(String pid) {
        LoadStrategyFactory factory = new DefaultStrategyFactory();
        // The factory's result is cast, so it has to be a BannerLoadApi.
        mBannerLoadApi = (BannerLoadApi) factory.createBannerLoadApi(pid);
    }

    public void load() {
        mBannerLoadApi.load();
    }

    public AdUnit show(ViewGroup viewGroup) {
        return mBannerLoadApi.show(viewGroup);
    }

    public AdUnit isReady() {
        // Sends the ready stat because the host is asking.
        return mBannerLoadApi.isReady(true);
    }

    public AdUnit isValid() {
        // Same answer as isReady, without the ready stat; the SDK uses it for its own checks.
        return mBannerLoadApi.isReady(false);
    }

    public void destroy() {
        mBannerLoadApi.destroy();
    }

    public void setAdListener(IADListener listener) {
        mBannerLoadApi.setAdListener(listener);
    }
}
