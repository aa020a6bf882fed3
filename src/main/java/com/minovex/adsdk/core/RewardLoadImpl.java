/*
 * Rewarded-video loader for one placement, built like the interstitial loader: load and show go to
 * the adapter with this object as the listener. A bidding network, as BiddingUtils judges the ad
 * unit, gets the bidder form of each call.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.utils.BiddingUtils;

public class RewardLoadImpl extends RewardLoadApi {

    public RewardLoadImpl(String placementId) {
        super(placementId);
    }

    @Override
    protected AdUnit innerShow(Adapter realAdapter, AdUnit adUnit) {
        if (BiddingUtils.isSpecialMethodBiddingNetwork(adUnit)) {
            realAdapter.showBidderRewardedAd(adUnit.getAdUnitId(), this);
        } else {
            realAdapter.showRewardedVideoAd(adUnit.getAdUnitId(), this);
        }
        return adUnit;
    }

    @Override
    protected void doAdapterLoad(Adapter adapter, AdUnit adUnit) {
        String adUnitId = adUnit.getAdUnitId();
        String requestId = StatsIdStore.get().getRequestId(adUnitId);
        // The request is tagged REWARDED and carries the stats request id held for this ad unit.
        RequestAd requestAd = new RequestAd(adUnitId, requestId, AdType.REWARDED);
        if (BiddingUtils.isSpecialMethodBiddingNetwork(adUnit)) {
            // Only this path also gets the placement's bidder JSON for the unit's platform.
            adapter.loadBidderRewardedAd(requestAd, this,
                    DataRepository.get().getBidderJSONByPidAndPlatform(getPlacementId(), adUnit.getPlatform()));
        } else {
            adapter.loadRewardedVideoAd(requestAd, this);
        }
    }
}
