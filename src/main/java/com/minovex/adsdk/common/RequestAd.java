/*
 * Carries the unit id and request id of one load from the strategy to an adapter, along with the
 * object the adapter is loading.
 */
package com.minovex.adsdk.common;

/**
 * One load request to an adapter. The adapter may register the ad object it is loading, so that
 * destroyLoadingAd can release it.
 */
public class RequestAd {
    private final String mAdUnitId;
    private final String mRequestId;
    private Object mLoadingAd;

    public RequestAd(String adUnitId, String requestId, AdType adType) {
        mAdUnitId = adUnitId;
        mRequestId = requestId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Returns this so the call can be chained; a later call replaces the earlier object.
     */
    public RequestAd withLoadingAd(Object loadingAd) {
        mLoadingAd = loadingAd;
        return this;
    }

    /**
     * Null until the adapter calls withLoadingAd.
     */
    public Object getLoadingAd() {
        return mLoadingAd;
    }
}
