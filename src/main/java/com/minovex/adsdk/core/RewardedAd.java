/*
 * Public entry point for one rewarded placement. Every call is forwarded to a RewardLoadApi that
 * DefaultStrategyFactory creates from the placement id.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.IADListener;

/**
 * Description: 激励广告
 */
public class RewardedAd {

    private RewardLoadApi mRewardLoadApi;

    public RewardedAd(String placementId) {
        mRewardLoadApi = new DefaultStrategyFactory().createRewardLoadApi(placementId);
    }

    /**
     * 显示广告
     */
    public AdUnit show() {

        return mRewardLoadApi.show();
    }

    /**
     * 加载广告
     */
    public void load() {
        mRewardLoadApi.load();
    }

    /**
     * 判断广告是否已加载完毕，提供方法给接入方使用
     * @return Ad Object
     */
    public AdUnit isReady() {
        // isReady and isValid differ only in the boolean passed to the shared isReady check.
        return mRewardLoadApi.isReady(true);
    }

    /**
     * 判断广告是否有缓存，给SDK使用
     * @return Ad Object
     */
    public AdUnit isValid() {
        return mRewardLoadApi.isReady(false);
    }

    public void setAdListener(IADListener adListener) {
        mRewardLoadApi.setAdListener(adListener);
    }
}
