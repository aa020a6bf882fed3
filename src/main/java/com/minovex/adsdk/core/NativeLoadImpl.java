/*
 * Loads and shows native ads for one placement by passing each ad unit to its platform adapter,
 * with this object as the callback. When BiddingUtils flags the unit's network, the adapter's
 * bidder-specific calls are used instead. Loading builds a native RequestAd that carries the
 * unit's request id from StatsIdStore. Showing uses a layout resource looked up by placement and
 * platform name. When the activity that hosts the parent view is destroyed, the parent container
 * is emptied.
 */
package com.minovex.adsdk.core;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.utils.BiddingUtils;

public class NativeLoadImpl extends NativeLoadApi {

    public NativeLoadImpl(String placementId) {
        super(placementId);
    }

    @Override
    protected AdUnit innerShow(ViewGroup realContainer, Adapter realAdapter, AdUnit adUnit) {
        // Bidding networks get the bidder show call; both paths pass the same layout and listener,
        // and the given unit is returned unchanged.
        if(BiddingUtils.isSpecialMethodBiddingNetwork(adUnit)){
            realAdapter.showBidderNativeAd(adUnit.getAdUnitId(), realContainer, getLayoutResId(adUnit), this);
        } else {
            realAdapter.showNativeAd(adUnit.getAdUnitId(), realContainer, getLayoutResId(adUnit), this);
        }
        return adUnit;
    }

    @Override
    protected void doAdapterLoad(Adapter adapter, AdUnit adUnit) {
        String adUnitId = adUnit.getAdUnitId();
        // getRequestId creates and stores a UUID for a unit that has none yet, so the request id
        // here is never null.
        String requestId = StatsIdStore.get().getRequestId(adUnitId);
        RequestAd requestAd = new RequestAd(adUnitId, requestId, AdType.NATIVE);
        if(BiddingUtils.isSpecialMethodBiddingNetwork(adUnit)){
            // The bidder JSON for this placement and platform is passed to the adapter together
            // with the request.
            adapter.loadBidderNativeAd(requestAd, this,
                    DataRepository.get().getBidderJSONByPidAndPlatform(getPlacementId(), adUnit.getPlatform()));
        } else {
            adapter.loadNativeAd(requestAd, this);
        }
    }

    @Override
    public void destroy() {
        // Only the parent container's child views are removed; with no parent this does nothing.
        if (getParent() != null) {
            getParent().removeAllViews();
        }
    }

    private int getLayoutResId(AdUnit adUnit) {
        return DataRepository.get().getLayoutResId(getPlacementId(), adUnit.getPlatform().getName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        // Views are cleared only when the destroyed activity is the one behind the native view's
        // context.
        if (isNativeActivity(activity)) {
            destroy();
        }
    }

    private boolean isNativeActivity(Activity activity) {
        // With no parent or no activity found this compares against null, which a real activity
        // never equals.
        return activity == getActivityFromView();
    }

    private Activity getActivityFromView() {
        View view = getParent();
        if (view == null) {
            return null;
        }
        Activity activity = null;
        if (view.getContext() instanceof Activity) {
            activity = (Activity) view.getContext();
        } else {
            // Otherwise the context is cast to ContextWrapper and its base context is checked
            // once; deeper wrapper chains are not followed and leave the result null.
            if (((ContextWrapper) view.getContext()).getBaseContext() instanceof Activity) {
                activity = (Activity) ((ContextWrapper) view.getContext()).getBaseContext();
            }
        }

        return activity;
    }
}
