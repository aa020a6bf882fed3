/*
 * Gives each ad network a common lifecycle, keyed by ad unit id, that the load strategy drives. A
 * load stores the caller's listener in mListeners and then calls the network's do* hook. The hook
 * answers through notify* helpers, and notifyLoadSuccess also puts the ad into mCacheMaps. A show
 * moves that ad from mCacheMaps to mShownAds before its hook runs, and destroyShownAd later
 * releases it through destroy. Each unit keeps only its latest listener and its latest loaded ad,
 * so a second load or show for the same unit replaces the earlier one.
 */
package com.minovex.adsdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.minovex.adsdk.common.util.AdError;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the network adapters. The public load and show calls remember the listener of the ad
 * unit and go to the network's do* hooks; the hooks answer through the notify* helpers, which
 * keep the loaded ads in mCacheMaps and reach the listener on the main thread. Without bidding
 * support here, the bidder calls take the plain path.
 */
public abstract class MediationAdapter extends Adapter {

    /**
     * Loaded ads by ad unit id; a show takes its ad out.
     */
    protected final Map<String, ResponseAd> mCacheMaps = new ConcurrentHashMap<>();
    /**
     * Ads handed to a show hook, kept until destroyShownAd releases them.
     */
    private final Map<String, ResponseAd> mShownAds = new ConcurrentHashMap<>();
    /**
     * One listener per unit id; the latest startLoad or startShow wins, and every later notify*
     * for that unit goes to it.
     */
    private final Map<String, IAdLoadListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Posts listener calls from network callback threads onto the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public abstract void initSdk(Application application, String appId, Map<String, Object> params, IInitListener listener);

    public abstract HashSet<String> getAdShowActivitySet();

    public abstract void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize);

    public abstract void doLoadRewardedVideoAd(String adUnitId, RequestAd requestAd);

    public abstract void doLoadBannerAd(String adUnitId, RequestAd requestAd, BannerSize bannerSize);

    public abstract void doLoadNativeAd(String adUnitId, RequestAd requestAd);

    public abstract void doLoadInterstitialAd(String adUnitId, RequestAd requestAd);

    /**
     * Default for networks without app-open ads: the request fails at once with AdTypeNotSupport,
     * reported to the unit's listener if one is registered.
     */
    public void doLoadAppOpenAd(String adUnitId, RequestAd requestAd) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    protected abstract void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd);

    protected abstract void doShowInterstitialAd(String adUnitId, ResponseAd responseAd);

    /**
     * Default for networks without app-open ads: the show fails with AdTypeNotSupport.
     */
    protected void doShowAppOpenAd(String adUnitId, ResponseAd responseAd) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * As with every show hook, responseAd is null when the unit had nothing cached.
     */
    protected abstract void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container);

    protected abstract void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container);

    protected abstract void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int layoutResId);

    public abstract void destroyLoadingAd(RequestAd requestAd);

    public abstract void destroy(ResponseAd responseAd);

    @Override
    public void init(Application application, String appId, Map<String, Object> params, IInitListener listener) {
        initSdk(application, appId, params, listener);
    }

    @Override
    public void loadRewardedVideoAd(RequestAd requestAd, IAdLoadListener listener) {
        // The listener is stored before the hook runs, so a hook that answers at once on the main
        // thread still finds it.
        startLoad(requestAd, listener);
        doLoadRewardedVideoAd(requestAd.getAdUnitId(), requestAd);
    }

    @Override
    public void loadInterstitialAd(RequestAd requestAd, IAdLoadListener listener) {
        startLoad(requestAd, listener);
        doLoadInterstitialAd(requestAd.getAdUnitId(), requestAd);
    }

    @Override
    public void loadBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener) {
        startLoad(requestAd, listener);
        doLoadBannerAd(requestAd.getAdUnitId(), requestAd, bannerSize);
    }

    @Override
    public void loadNativeAd(RequestAd requestAd, IAdLoadListener listener) {
        startLoad(requestAd, listener);
        doLoadNativeAd(requestAd.getAdUnitId(), requestAd);
    }

    @Override
    public void loadBidderRewardedAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson) {
        // bidderJson is ignored; the unit loads as a plain request. The other bidder loads below
        // do the same.
        loadRewardedVideoAd(requestAd, listener);
    }

    @Override
    public void loadBidderInterstitialAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson) {
        loadInterstitialAd(requestAd, listener);
    }

    @Override
    public void loadBidderBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener, JSONObject bidderJson) {
        loadBannerAd(requestAd, bannerSize, listener);
    }

    @Override
    public void loadBidderNativeAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson) {
        loadNativeAd(requestAd, listener);
    }

    @Override
    public void showRewardedVideoAd(String adUnitId, IAdLoadListener listener) {
        // startShow returns null when nothing is cached, and the hook then receives null. It has
        // to report that case itself, for example through notifyShowError.
        doShowRewardedVideoAd(adUnitId, startShow(adUnitId, listener));
    }

    @Override
    public void showInterstitialAd(String adUnitId, IAdLoadListener listener) {
        doShowInterstitialAd(adUnitId, startShow(adUnitId, listener));
    }

    @Override
    public void showBannerAd(String adUnitId, ViewGroup container, IAdLoadListener listener) {
        doShowBannerAd(adUnitId, startShow(adUnitId, listener), container);
    }

    @Override
    public void showNativeAd(String adUnitId, ViewGroup container, int layoutResId, IAdLoadListener listener) {
        doShowNativeAd(adUnitId, startShow(adUnitId, listener), container, layoutResId);
    }

    @Override
    public void showBidderRewardedAd(String adUnitId, IAdLoadListener listener) {
        // Same as the plain show; the bidder show calls below take the plain path too.
        showRewardedVideoAd(adUnitId, listener);
    }

    @Override
    public void showBidderInterstitialAd(String adUnitId, IAdLoadListener listener) {
        showInterstitialAd(adUnitId, listener);
    }

    @Override
    public void showBidderBannerAd(String adUnitId, ViewGroup container, IAdLoadListener listener) {
        showBannerAd(adUnitId, container, listener);
    }

    @Override
    public void showBidderNativeAd(String adUnitId, ViewGroup container, int layoutResId, IAdLoadListener listener) {
        showNativeAd(adUnitId, container, layoutResId, listener);
    }

    @Override
    public void destroyShownAd(String adUnitId) {
        // Removing before destroy means a second call for the same unit finds nothing and does
        // nothing.
        ResponseAd responseAd = mShownAds.remove(adUnitId);
        if (responseAd != null) {
            destroy(responseAd);
        }
    }

    /**
     * Remembers who hears about the unit's request.
     */
    protected void startLoad(RequestAd requestAd, IAdLoadListener listener) {
        mListeners.put(requestAd.getAdUnitId(), listener);
    }

    /**
     * Takes the unit's loaded ad out of the cache for showing; null when there is none.
     */
    protected ResponseAd startShow(String adUnitId, IAdLoadListener listener) {
        // The listener is replaced even when there is no ad, so a failing show still reports to
        // this caller.
        mListeners.put(adUnitId, listener);
        // The cache entry leaves here, so the unit stops counting as loaded until a new
        // notifyLoadSuccess.
        ResponseAd responseAd = mCacheMaps.remove(adUnitId);
        if (responseAd != null) {
            mShownAds.put(adUnitId, responseAd);
        }
        return responseAd;
    }

    protected Context getApplicationCtx() {
        return AppStatus.getInstance().getApplication();
    }

    protected Activity getCurActivity() {
        return AppStatus.getInstance().getCurrentActivity();
    }

    protected boolean mainThread() {
        // A thread without a Looper has a null myLooper, so it counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected String getAdRequestId(RequestAd requestAd) {
        // A null request gives "", so notify* calls never carry a null request id.
        return requestAd == null ? "" : requestAd.getRequestId();
    }

    protected String getAdRequestId(ResponseAd responseAd) {
        return responseAd == null ? "" : responseAd.getRequestId();
    }

    /**
     * Finds the listener when the task runs, not when it is queued, so a listener registered in
     * between receives the call. With no listener the call is dropped without a trace.
     */
    private void notifyListener(String adUnitId, ListenerCall call) {
        Runnable task = () -> {
            IAdLoadListener listener = mListeners.get(adUnitId);
            if (listener != null) {
                call.on(listener);
            }
        };
        // On the main thread the call runs inline, keeping its order relative to the caller's own
        // work; from other threads it is posted and runs later.
        if (mainThread()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }

    private interface ListenerCall {
        void on(IAdLoadListener listener);
    }

    protected void notifyNetworkRequest(String adUnitId, String requestId) {
        notifyListener(adUnitId, l -> l.onAdNetworkRequest(adUnitId, requestId));
    }

    protected void notifyBidRequest(String adUnitId, String requestId) {
        notifyListener(adUnitId, l -> l.onAdBidRequest(adUnitId, requestId));
    }

    protected void notifyBidTokenLoadSuccess(String adUnitId, String requestId, JSONObject json) {
        notifyListener(adUnitId, l -> l.onAdBidTokenLoadSuccess(adUnitId, requestId, json));
    }

    protected void notifyBidLoadSuccess(String adUnitId, JSONObject json) {
        notifyListener(adUnitId, l -> l.onAdBidLoadSuccess(adUnitId, json));
    }

    protected void notifyLoadSuccess(String adUnitId, String requestId, Object ad) {
        // The cache is filled before the listener hears of the load, so the listener sees the ad
        // as loaded. A second success for the same unit replaces the cached entry.
        mCacheMaps.put(adUnitId, new ResponseAd(requestId, ad));
        notifyListener(adUnitId, l -> l.onAdLoadSuccess(adUnitId, requestId));
    }

    protected void notifyLoadError(String adUnitId, String requestId, AdError error) {
        notifyListener(adUnitId, l -> l.onAdLoadError(adUnitId, requestId, error));
    }

    /**
     * The network's show was called. The flag is not used.
     */
    protected void notifyCallAdShow(String adUnitId, String requestId, boolean flag) {
        notifyListener(adUnitId, l -> l.onAdCallShow(adUnitId, requestId));
    }

    protected void notifyAdShowReceived(String adUnitId, String requestId, boolean impression) {
        notifyListener(adUnitId, l -> l.onAdShowReceived(adUnitId, requestId, impression));
    }

    protected void notifyAdClick(String adUnitId, String requestId) {
        notifyListener(adUnitId, l -> l.onAdClick(adUnitId, requestId));
    }

    protected void notifyAdClose(String adUnitId, String requestId) {
        notifyListener(adUnitId, l -> l.onAdClose(adUnitId, requestId));
    }

    protected void notifyRewardedVideoCompleted(String adUnitId, String requestId) {
        notifyListener(adUnitId, l -> l.onAdRewardedVideoCompleted(adUnitId, requestId));
    }

    /**
     * No request id is passed; the listener gets only the unit and the error.
     */
    protected void notifyShowError(String adUnitId, AdError error) {
        notifyListener(adUnitId, l -> l.onAdShowError(adUnitId, error));
    }
}
