/*
 * Drives one placement's load rounds: load asks each subclass's doAdapterLoad to request a unit,
 * and the strategy passes itself to the adapter as the listener. Each answer removes its unit from
 * mLoadingUnits and sends stats. When the map empties, checkRoundEnd reports either a group load
 * or NoFill and schedules a retry. Show callbacks record the shown unit in mLastShownAdUnit, which
 * destroyBiddingAd later releases. mRoundFilled links single successes to the end-of-round report.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.AdDisableManager;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.ltv.LTVManager;
import com.minovex.adsdk.repository.AdapterRepository;
import com.minovex.adsdk.utils.BiddingUtils;
import com.minovex.adsdk.utils.Utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The load and show strategy of one placement. A load round requests every enabled unit of the
 * placement that has no ad cached; a show takes the first valid unit in waterfall order. The
 * adapters report through Adapter.IAdLoadListener, which sends the stats events and tells the
 * placement's IADListener. A round that ends with nothing loaded is retried after the
 * placement's autoLoadSeconds. All calls run on the main thread.
 */
public abstract class AbsLoadStrategy extends AdConfigManager.SimpleActivityStatusListener
        implements LoadApi, Adapter.IAdLoadListener {

    private static final String TAG = "ADSDK.AbsLoadStrategy";

    private final String mPlacementId;
    /**
     * Null-safe relay to the host's IADListener; every host event goes through it.
     */
    protected final AdListenerCondition mAdListenerCondition = new AdListenerCondition();
    /**
     * Units of the running round, with the time each request started.
     */
    private final Map<String, Long> mLoadingUnits = new HashMap<>();
    /**
     * Set by any success in the running round and cleared when checkRoundEnd reports the round as
     * loaded.
     */
    private boolean mRoundFilled;
    /**
     * Set by onAdCallShow; read and cleared by destroyBiddingAd.
     */
    private AdUnit mLastShownAdUnit;
    /**
     * A single Runnable instance, so that removeCallbacks can find and cancel a retry that is
     * already scheduled.
     */
    private final Runnable mAutoLoadRunnable = this::load;

    public AbsLoadStrategy(String placementId) {
        mPlacementId = placementId;
        AppStatus.getInstance().addAppStatusListener(this);
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public PlacementAdUnit getPlacementAdUnit() {
        // Looked up on every call rather than kept, so each load uses the current config.
        return DataRepository.get().getPlacementAdUnit(mPlacementId);
    }

    public void setAdListener(IADListener listener) {
        mAdListenerCondition.setListener(listener);
    }

    @Override
    public void load() {
        PlacementAdUnit placementAdUnit = getPlacementAdUnit();
        // Without a config nothing is requested, and a retry that is already scheduled stays in
        // place.
        if (placementAdUnit == null) {
            return;
        }
        // A load started by hand cancels the scheduled retry.
        Utils.getMainHandler().removeCallbacks(mAutoLoadRunnable);
        for (AdUnit adUnit : placementAdUnit.getAdUnits()) {
            String adUnitId = adUnit.getAdUnitId();
            Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
            // Skips units with no adapter, a request still running in this round, or a disabled
            // network.
            if (adapter == null || mLoadingUnits.containsKey(adUnitId) || !isEnabled(adUnit)) {
                continue;
            }
            // Initialises the adapter before its first load; an adapter whose init failed is
            // skipped for this round.
            AdapterRepository.get().doInitAdapter(adapter);
            if (AdapterRepository.get().isAdapterInitError(adapter)) {
                LogUtil.w(TAG, "adapter init error, skip " + adUnit);
                continue;
            }
            // A unit that already holds a valid ad is requested again only when BiddingUtils asks
            // for a reload.
            if (adapter.isValid(adUnitId) && !BiddingUtils.isNeedReLoadNetwork(adUnit)) {
                continue;
            }
            // Stored before doAdapterLoad because the subclass reads this request id from
            // StatsIdStore.
            StatsIdStore.get().storeRequestId(adUnit);
            // Entered before the adapter is called, since an answer given at once removes the
            // entry. Entered afterwards, it would never be removed and the round would never end.
            mLoadingUnits.put(adUnitId, System.currentTimeMillis());
            try {
                doAdapterLoad(adapter, adUnit);
            } catch (Throwable t) {
                t.printStackTrace();
                onAdLoadError(adUnitId, StatsIdStore.get().getRequestId(adUnitId), AdError.AdLoadFail.extra(t.getMessage()));
            }
        }
    }

    /**
     * Neither disabled for every placement nor for this placement and the unit's ad type.
     */
    private boolean isEnabled(AdUnit adUnit) {
        return AdDisableManager.getInstance().isValidPlatform(adUnit.getPlatform())
                && AdDisableManager.getInstance().isValidPlatform(mPlacementId, adUnit.getAdType().name, adUnit.getPlatform());
    }

    /**
     * The first enabled unit, in waterfall order, whose adapter holds a valid ad; null when none.
     */
    public AdUnit getValidShowAdUnit() {
        PlacementAdUnit placementAdUnit = getPlacementAdUnit();
        if (placementAdUnit == null) {
            return null;
        }
        for (AdUnit adUnit : placementAdUnit.getAdUnits()) {
            Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
            if (adapter != null && isEnabled(adUnit) && adapter.isValid(adUnit.getAdUnitId())) {
                return adUnit;
            }
        }
        return null;
    }

    /**
     * @param fromPublisher the host asks (and adsdk_ad_is_ready is sent), rather than the SDK itself
     */
    public AdUnit isReady(boolean fromPublisher) {
        AdUnit adUnit = getValidShowAdUnit();
        if (fromPublisher) {
            // "void" stands for the unit id when nothing is ready.
            Stats.statsADReady(mPlacementId, adUnit != null ? adUnit.getAdUnitId() : "void", adUnit != null);
        }
        return adUnit;
    }

    /**
     * Nothing is held for the placement beyond what the subclasses release.
     */
    @Override
    public void destroy() {
        // Cancels the retry so the placement does not load after destroy.
        Utils.getMainHandler().removeCallbacks(mAutoLoadRunnable);
    }

    /**
     * Releases the bidding ad shown last.
     */
    public void destroyBiddingAd() {
        AdUnit adUnit = mLastShownAdUnit;
        // Cleared before the checks, so each shown ad is released at most once. Non-bidding units
        // are not released here.
        mLastShownAdUnit = null;
        if (adUnit == null || !BiddingUtils.isBiddingNetwork(adUnit)) {
            return;
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        if (adapter != null) {
            adapter.destroyShownAd(adUnit.getAdUnitId());
        }
    }

    public void onShowError(String adUnitId, AdError error) {
        LogUtil.w(TAG, "show error " + adUnitId + " " + error);
        mAdListenerCondition.onError(mPlacementId, error);
    }

    public void onLoadSuccess(String placementId, String adUnitId) {
        // Each success reaches the host at once as onADLoaded; the group event follows once, when
        // the round ends.
        mRoundFilled = true;
        mAdListenerCondition.onADLoaded(placementId);
    }

    public void onADClose(String placementId, String adUnitId) {
        mAdListenerCondition.onADClose(placementId);
    }

    /**
     * Does nothing here; overriding it is how a strategy acts on a finished rewarded video.
     */
    public void onRewardedVideoCompleted(String placementId, String adUnitId) {
    }

    protected abstract void doAdapterLoad(Adapter adapter, AdUnit adUnit);

    private long secondsSince(Long start) {
        // Null, meaning a unit not in the running round, gives 0. Integer division rounds down, so
        // 2999 ms gives 2.
        return start == null ? 0 : (System.currentTimeMillis() - start) / 1000;
    }

    /**
     * When the round's last request has answered: a filled round is a loaded group; an empty one
     * is an error when nothing else is ready, and is retried later.
     */
    private void checkRoundEnd() {
        // Waits until every request of the round has answered.
        if (!mLoadingUnits.isEmpty()) {
            return;
        }
        if (mRoundFilled) {
            mRoundFilled = false;
            mAdListenerCondition.onADGroupLoaded(mPlacementId);
        } else if (getValidShowAdUnit() == null) {
            mAdListenerCondition.onError(mPlacementId, AdError.NoFill);
            PlacementAdUnit placementAdUnit = getPlacementAdUnit();
            if (placementAdUnit != null && placementAdUnit.mAutoLoadSeconds > 0) {
                // For example, 30 autoLoadSeconds schedules load after 30,000 ms. Zero or less
                // means no retry.
                Utils.postDelayedInMainLooper(mAutoLoadRunnable, placementAdUnit.mAutoLoadSeconds * 1000L);
            }
        }
    }

    // Adapter.IAdLoadListener

    @Override
    public void onAdNetworkRequest(String adUnitId, String requestId) {
        Stats.statsNetworkRequest(adUnitId, requestId);
    }

    @Override
    public void onAdBidRequest(String adUnitId, String requestId) {
        Stats.statsBidRequest(adUnitId, requestId);
    }

    @Override
    public void onAdBidTokenLoadSuccess(String adUnitId, String requestId, JSONObject json) {
        Stats.statsBidFill(adUnitId, requestId, json);
    }

    @Override
    public void onAdBidLoadSuccess(String adUnitId, JSONObject json) {
        LogUtil.i(TAG, "bid load success " + adUnitId + " " + json);
    }

    @Override
    public void onAdLoadSuccess(String adUnitId, String requestId) {
        // remove gives back the start time stored by load, so the fill time covers the request
        // itself.
        Stats.statsADFill(adUnitId, requestId, secondsSince(mLoadingUnits.remove(adUnitId)));
        // Runs before checkRoundEnd, so the flag already counts this success when the round
        // closes.
        onLoadSuccess(mPlacementId, adUnitId);
        checkRoundEnd();
    }

    @Override
    public void onAdLoadError(String adUnitId, String requestId, AdError error) {
        LogUtil.w(TAG, "load error " + adUnitId + " " + error);
        Stats.statsADFillError(adUnitId, requestId, error, secondsSince(mLoadingUnits.remove(adUnitId)));
        checkRoundEnd();
    }

    @Override
    public void onAdCallShow(String adUnitId, String requestId) {
        // May be null for an unknown id, and destroyBiddingAd then does nothing.
        mLastShownAdUnit = DataRepository.get().getAdUnit(adUnitId);
        Stats.statsADShow(adUnitId, requestId);
    }

    /**
     * An impression is worth the unit's ecpm / 1000 in USD.
     */
    @Override
    public void onAdShowReceived(String adUnitId, String requestId, boolean impression) {
        StatsIdStore.get().updateShowTimestamp(adUnitId);
        Stats.statsADShowCallBackReceived(adUnitId, requestId);
        AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
        // For example, an ecpm of 2.5 adds 0.0025 USD. Without the impression flag or a known
        // unit, only the show stats and the host event are sent.
        if (impression && adUnit != null) {
            Stats.statsAdImpression(adUnitId, adUnit.getEcpm());
            LTVManager.get().addRevenue(adUnit.getEcpm() / 1000.0);
        }
        StatsIdStore.get().updateReqIdWhenShown(mPlacementId);
        mAdListenerCondition.onADShow(mPlacementId);
    }

    @Override
    public void onAdClick(String adUnitId, String requestId) {
        Stats.statsADClick(adUnitId, requestId);
        mAdListenerCondition.onADClick(mPlacementId);
    }

    @Override
    public void onAdClose(String adUnitId, String requestId) {
        Stats.statsADClose(adUnitId, requestId);
        onADClose(mPlacementId, adUnitId);
    }

    @Override
    public void onAdRewardedVideoCompleted(String adUnitId, String requestId) {
        Stats.statsADRewardCallbackReceived(adUnitId, requestId);
        onRewardedVideoCompleted(mPlacementId, adUnitId);
    }

    @Override
    public void onAdShowError(String adUnitId, AdError error) {
        onShowError(adUnitId, error);
    }

    /**
     * Passes the placement's events on to its IADListener, when one is set.
     */
    public static class AdListenerCondition {
        private IADListener mListener;

        void setListener(IADListener listener) {
            mListener = listener;
        }

        void onADLoaded(String placementId) {
            if (mListener != null) {
                mListener.onADLoaded(placementId);
            }
        }

        void onADGroupLoaded(String placementId) {
            if (mListener != null) {
                mListener.onADGroupLoaded(placementId);
            }
        }

        void onADShow(String placementId) {
            if (mListener != null) {
                mListener.onADShow(placementId);
            }
        }

        void onADClick(String placementId) {
            if (mListener != null) {
                mListener.onADClick(placementId);
            }
        }

        void onADClose(String placementId) {
            if (mListener != null) {
                mListener.onADClose(placementId);
            }
        }

        /**
         * Only for a known unit.
         */
        void onRewardedVideoCompleted(AdUnit adUnit) {
            if (mListener != null && adUnit != null) {
                // Reports under the unit's own placement id, not the caller's.
                mListener.onRewardedVideoCompleted(adUnit.getPlacementId());
            }
        }

        void onError(String placementId, AdError error) {
            if (mListener != null) {
                mListener.onError(placementId, error);
            }
        }
    }
}
