/*
 * Base class for rewarded-ad loading. A valid cached ad unit is resolved to its platform adapter,
 * and subclasses do the display through innerShow. Anything the adapter throws during show is
 * caught and reported as a show error rather than propagated. Reward completion is passed on to
 * the listener as the AdUnit object, and closing an ad destroys the bidding ad and starts loading
 * the next one.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.repository.AdapterRepository;

public abstract class RewardLoadApi extends AbsLoadStrategy {

    private static final String TAG = "ADSDK.RewardLoadApi";
    public RewardLoadApi(String placementId) {
        super(placementId);
    }

    public AdUnit show() {
        AdUnit adUnit = getValidShowAdUnit();
        // No valid cached unit means there is nothing to show.
        if (adUnit == null) {
            return null;
        }
        AdUnit realAdUnit = null;
        Adapter realAdapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        try {
            realAdUnit = innerShow(realAdapter, adUnit);

        } catch (Throwable t) {
            t.printStackTrace();
            // realAdUnit stays null on failure, so the caller gets null while onShowError carries
            // the exception message.
            onShowError(adUnit.getAdUnitId(),
                    AdError.AdShowFail.extra(t.getMessage()));
        }
        return realAdUnit;
    }

    protected abstract AdUnit innerShow(Adapter realAdapter, AdUnit adUnit);

    @Override
    public void onRewardedVideoCompleted(String placementId, String adUnitId) {
        super.onRewardedVideoCompleted(placementId, adUnitId);
        mAdListenerCondition.onRewardedVideoCompleted(DataRepository.get().getAdUnit(adUnitId));
    }

    /**
     * 顺带加载下一个广告
     * @param placementId 广告位placementId
     * @param adUnitId 广告Id
     */
    @Override
    public void onADClose(String placementId, String adUnitId) {
        super.onADClose(placementId, adUnitId);
        // The bidding ad is destroyed before load() requests the next ad.
        destroyBiddingAd();
        LogUtil.i(TAG, "AD closed，auto load next");
        load();
    }
}
