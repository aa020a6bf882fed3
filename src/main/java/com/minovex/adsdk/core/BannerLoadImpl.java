/*
 * Fills in the banner strategy's two hooks: doAdapterLoad picks the adapter's load call for a
 * unit, and innerShow picks the matching show call. Both choose on the same two points: native
 * versus banner, and whether the unit's network uses the special bidder methods. The bidder loads
 * also pass the bidder JSON for the placement and platform, which a MediationAdapter ignores. The
 * strategy passes itself as the listener, so every answer goes to AbsLoadStrategy's callbacks.
 */
package com.minovex.adsdk.core;

import android.view.ViewGroup;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.utils.BiddingUtils;

/**
 * Banner units load in the placement's banner size. A native unit in a banner placement is a
 * native banner: it shows in the template set for its platform.
 */
public class BannerLoadImpl extends BannerLoadApi {

    public BannerLoadImpl(String placementId) {
        super(placementId);
    }

    @Override
    protected AdUnit innerShow(ViewGroup parent, Adapter realAdapter, AdUnit adUnit) {
        String adUnitId = adUnit.getAdUnitId();
        boolean bidder = BiddingUtils.isSpecialMethodBiddingNetwork(adUnit);
        if (adUnit.getAdType() == AdType.NATIVE) {
            // The layout is looked up by placement and lowercase platform name, such as "admob".
            int layoutResId = DataRepository.get().getLayoutResId(getPlacementId(), adUnit.getPlatform().getName());
            if (bidder) {
                realAdapter.showBidderNativeAd(adUnitId, parent, layoutResId, this);
            } else {
                realAdapter.showNativeAd(adUnitId, parent, layoutResId, this);
            }
        } else if (bidder) {
            realAdapter.showBidderBannerAd(adUnitId, parent, this);
        } else {
            realAdapter.showBannerAd(adUnitId, parent, this);
        }
        // Returns the unit even when the adapter had nothing to show; failures arrive later
        // through onAdShowError.
        return adUnit;
    }

    @Override
    protected void doAdapterLoad(Adapter adapter, AdUnit adUnit) {
        String adUnitId = adUnit.getAdUnitId();
        // The id that load() stored just before calling this hook.
        String requestId = StatsIdStore.get().getRequestId(adUnitId);
        boolean bidder = BiddingUtils.isSpecialMethodBiddingNetwork(adUnit);
        if (adUnit.getAdType() == AdType.NATIVE) {
            RequestAd requestAd = new RequestAd(adUnitId, requestId, AdType.NATIVE);
            if (bidder) {
                adapter.loadBidderNativeAd(requestAd, this,
                        DataRepository.get().getBidderJSONByPidAndPlatform(getPlacementId(), adUnit.getPlatform()));
            } else {
                adapter.loadNativeAd(requestAd, this);
            }
            // Returns so that a native unit is not also requested as a banner.
            return;
        }
        RequestAd requestAd = new RequestAd(adUnitId, requestId, AdType.BANNER);
        if (bidder) {
            adapter.loadBidderBannerAd(requestAd, DataRepository.get().getBannerSize(getPlacementId()), this,
                    DataRepository.get().getBidderJSONByPidAndPlatform(getPlacementId(), adUnit.getPlatform()));
        } else {
            // The banner size comes from the placement, so every banner unit of the placement is
            // requested at the same size.
            adapter.loadBannerAd(requestAd, DataRepository.get().getBannerSize(getPlacementId()), this);
        }
    }
}
