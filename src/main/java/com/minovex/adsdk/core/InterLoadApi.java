/*
 * Interstitial strategy. show takes the first ready ad unit and passes it, with its platform
 * adapter, to the subclass's innerShow. Any error thrown there becomes a show-failure callback
 * instead of escaping. Closing an ad discards the bidding ad and starts loading the next one.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.repository.AdapterRepository;

public abstract class InterLoadApi extends AbsLoadStrategy {

    private static final String TAG = "ADSDK.InterLoadApi";

    public InterLoadApi(String pid) {
        super(pid);
    }

    public AdUnit show() {
        AdUnit adUnit = getValidShowAdUnit();
        AdUnit shownAdUnit = null;
        if (adUnit == null) {
            return null;
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        try {
            shownAdUnit = innerShow(adapter, adUnit);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            onShowError(adUnit.getAdUnitId(), AdError.AdShowFail.extra(throwable.getMessage()));
        }
        return shownAdUnit;
    }

    @Override
    public void onADClose(String pid, String adUnitId) {
        super.onADClose(pid, adUnitId);
        destroyBiddingAd();
        // Reloading on close keeps an ad ready for the next show without any action from the
        // caller.
        LogUtil.i(TAG, "AD closed，auto load next");
        load();
    }


    /**
     * show interstitial ad
     * @param adapter the adapter instance
     * @param adUnit  the adUnit to show
     * @return adUnit which has shown
     */
    protected abstract AdUnit innerShow(Adapter adapter, AdUnit adUnit);
}
