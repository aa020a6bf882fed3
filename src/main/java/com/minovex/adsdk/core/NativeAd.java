/*
 * Public wrapper for one native placement that forwards each call to the strategy built by
 * DefaultStrategyFactory.
 */
package com.minovex.adsdk.core;

import android.view.ViewGroup;

import com.minovex.adsdk.common.IADListener;

public class NativeAd {

    private NativeLoadApi mNativeLoadApi;

    public NativeAd(String pid) {
        LoadStrategyFactory factory = new DefaultStrategyFactory();
        // The cast requires the factory's native strategy to be a NativeLoadApi; otherwise a
        // ClassCastException is thrown here.
        mNativeLoadApi = (NativeLoadApi) factory.createNativeLoadApi(pid);
    }

    public void load() {
        mNativeLoadApi.load();
    }

    public AdUnit show(ViewGroup viewGroup) {
        return mNativeLoadApi.show(viewGroup);
    }

    public AdUnit isReady() {
        return mNativeLoadApi.isReady(true);
    }

    /**
     * 直接获取合法adUnit
     */
    public AdUnit isValid() {
        return mNativeLoadApi.isReady(false);
    }

    public void destroy() {
        mNativeLoadApi.destroy();
    }

    public void setAdListener(IADListener listener) {
        mNativeLoadApi.setAdListener(listener);
    }
}
