/*
 * Wraps the network's ad object, stamped with its load time, so the cache can tell stale ads. It
 * is created by notifyLoadSuccess.
 */
package com.minovex.adsdk.common;

/**
 * A loaded ad as the adapter handed it over, with the request it answers. It expires an hour
 * after loading.
 */
public class ResponseAd {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long EXPIRE_MILLIS = 60 * 60 * 1000L;

    private final String mRequestId;
    private final Object mAd;
    private final long mLoadedAt;

    public ResponseAd(String requestId, Object ad) {
        mRequestId = requestId;
        mAd = ad;
        // Wall-clock time at construction, which is the moment of notifyLoadSuccess.
        mLoadedAt = System.currentTimeMillis();
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Object getAd() {
        return mAd;
    }

    public boolean isExpired() {
        // The comparison is strict, so an ad exactly 3,600,000 ms old still counts as fresh.
        return System.currentTimeMillis() - mLoadedAt > EXPIRE_MILLIS;
    }
}
