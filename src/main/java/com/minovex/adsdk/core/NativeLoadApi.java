/*
 * Native strategy that shows into a caller container held weakly. show records the container if it
 * changed and picks the first ready ad unit. It renders that unit through the subclass with its
 * platform adapter, then drops the bidding ad and starts the next load. Errors thrown while
 * rendering become a show-failure callback. Unlike the banner strategy, it has no refresh timer or
 * lifecycle handling.
 */
package com.minovex.adsdk.core;

import android.view.ViewGroup;

import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.repository.AdapterRepository;

import java.lang.ref.WeakReference;

public abstract class NativeLoadApi extends AbsLoadStrategy {

    private static final String TAG = "ADSDK.NativeLoadApi";

    private WeakReference<ViewGroup> mWeakRefParent;

    public NativeLoadApi(String pid) {
        super(pid);
    }

    protected ViewGroup getParent() {
        if (mWeakRefParent != null && mWeakRefParent.get() != null) {
            return mWeakRefParent.get();
        } else {
            return null;
        }
    }

    public AdUnit show(ViewGroup viewGroup) {
        AdUnit adUnit;
        if (getParent() != viewGroup) {
            mWeakRefParent = new WeakReference<>(viewGroup);
        }
        adUnit = innerShow();
        // The bidding ad is dropped and a load starts even when nothing was shown, so an empty or
        // failed show still triggers a fresh attempt.
        destroyBiddingAd();
        load();

        return adUnit;
    }

    private AdUnit innerShow() {
        AdUnit adUnit = getValidShowAdUnit();
        AdUnit shownAdUnit = null;
        if (adUnit == null) {
            return null;
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        try {
            shownAdUnit = innerShow(getParent(), adapter, adUnit);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            onShowError(adUnit.getAdUnitId(), AdError.AdShowFail.extra(throwable.getMessage()));
        }
        return shownAdUnit;
    }


    /**
     * show native ad
     * @param parent the parent view
     * @param adapter the adUnit adapter
     * @param adUnit the adUnit to show
     * @return the adUnit which has shown
     */
    protected abstract AdUnit innerShow(ViewGroup parent, Adapter adapter, AdUnit adUnit);
}
