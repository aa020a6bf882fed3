/*
 * Interstitial loader for one placement: it turns an ad unit into a load or show call on that
 * network's adapter and passes itself as the callback. Bidding networks, as BiddingUtils judges
 * the ad unit, get the bidder variant of both calls; all others get the plain one.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.utils.BiddingUtils;

public class InterLoadImpl extends InterLoadApi {

    public InterLoadImpl(String placementId) {
        super(placementId);
    }

    @Override
    protected AdUnit innerShow(Adapter realAdapter, AdUnit adUnit) {
        if (BiddingUtils.isSpecialMethodBiddingNetwork(adUnit)) {
            realAdapter.showBidderInterstitialAd(adUnit.getAdUnitId(), this);
        } else {
            realAdapter.showInterstitialAd(adUnit.getAdUnitId(), this);
        }
        return adUnit;
    }

    @Override
    protected void doAdapterLoad(Adapter adapter, AdUnit adUnit) {
        String adUnitId = adUnit.getAdUnitId();
        String requestId = StatsIdStore.get().getRequestId(adUnitId);
        RequestAd requestAd = new RequestAd(adUnitId, requestId, AdType.INTERSTITIAL);
        if (BiddingUtils.isSpecialMethodBiddingNetwork(adUnit)) {
            // Only the bidder path also receives the bidder JSON stored for this placement and the
            // ad unit's platform.
            adapter.loadBidderInterstitialAd(requestAd, this,
                    DataRepository.get().getBidderJSONByPidAndPlatform(getPlacementId(), adUnit.getPlatform()));
        } else {
            adapter.loadInterstitialAd(requestAd, this);
        }
    }
}
