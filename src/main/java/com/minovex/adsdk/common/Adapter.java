/*
 * Contract between the SDK core and one ad network's adapter. The core calls init with the
 * network's app id and parameters, then a load method for a unit, either plain or bidder for each
 * ad format, and later the matching show method. Each of these calls passes an IAdLoadListener,
 * which the adapter calls as the request moves through request, load success or error, show,
 * click, close and reward. isValid and destroyShownAd let the core check the cached ad of a unit
 * and release the one it showed.
 */
package com.minovex.adsdk.common;

import android.app.Application;
import android.view.ViewGroup;

import com.minovex.adsdk.common.util.AdError;

import org.json.JSONObject;

import java.util.Map;

/**
 * What the SDK core calls on an ad network adapter. Adapters are created by reflection
 * (AdapterRepository) and report each request's progress to the IAdLoadListener given with it.
 */
public abstract class Adapter {

    /**
     * Progress of the loads and shows of one placement, by ad unit id and request id. Called on
     * the main thread.
     */
    public interface IAdLoadListener {
        /**
         * Every callback names the ad unit, and most also carry the request id, which lets the
         * listener tell rounds of the same unit apart.
         */
        void onAdNetworkRequest(String adUnitId, String requestId);

        void onAdBidRequest(String adUnitId, String requestId);

        /**
         * The auction is won; json holds winbidder, ecpm and cost_seconds.
         */
        void onAdBidTokenLoadSuccess(String adUnitId, String requestId, JSONObject json);

        /**
         * Unlike the token callback, this one carries no request id.
         */
        void onAdBidLoadSuccess(String adUnitId, JSONObject json);

        void onAdLoadSuccess(String adUnitId, String requestId);

        void onAdLoadError(String adUnitId, String requestId, AdError error);

        /**
         * The network's show was called.
         */
        void onAdCallShow(String adUnitId, String requestId);

        /**
         * The ad is on screen; impression tells whether it counts as one.
         */
        void onAdShowReceived(String adUnitId, String requestId, boolean impression);

        void onAdClick(String adUnitId, String requestId);

        void onAdClose(String adUnitId, String requestId);

        void onAdRewardedVideoCompleted(String adUnitId, String requestId);

        /**
         * Show errors, like onAdBidLoadSuccess, come without a request id, so the listener can
         * only match them to the unit.
         */
        void onAdShowError(String adUnitId, AdError error);
    }

    public abstract String getPlatform();

    public abstract String getPlatformVersion();

    public abstract void init(Application application, String appId, Map<String, Object> params, IInitListener listener);

    /**
     * Has an empty default body, so an adapter whose network cannot mute need not override it.
     */
    public void muteAd(boolean mute) {
    }

    /**
     * A loaded, unexpired ad is cached for the unit.
     */
    public abstract boolean isValid(String adUnitId);

    public abstract void loadRewardedVideoAd(RequestAd requestAd, IAdLoadListener listener);

    public abstract void loadInterstitialAd(RequestAd requestAd, IAdLoadListener listener);

    public abstract void loadBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener);

    public abstract void loadNativeAd(RequestAd requestAd, IAdLoadListener listener);

    /**
     * Bidder loads differ from plain ones only by the bidder JSON they receive; banner loads also
     * take a BannerSize, and native shows take a layout resource id.
     */
    public abstract void loadBidderRewardedAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson);

    public abstract void loadBidderInterstitialAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson);

    public abstract void loadBidderBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener, JSONObject bidderJson);

    public abstract void loadBidderNativeAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson);

    public abstract void showRewardedVideoAd(String adUnitId, IAdLoadListener listener);

    public abstract void showInterstitialAd(String adUnitId, IAdLoadListener listener);

    public abstract void showBannerAd(String adUnitId, ViewGroup container, IAdLoadListener listener);

    public abstract void showNativeAd(String adUnitId, ViewGroup container, int layoutResId, IAdLoadListener listener);

    public abstract void showBidderRewardedAd(String adUnitId, IAdLoadListener listener);

    public abstract void showBidderInterstitialAd(String adUnitId, IAdLoadListener listener);

    public abstract void showBidderBannerAd(String adUnitId, ViewGroup container, IAdLoadListener listener);

    public abstract void showBidderNativeAd(String adUnitId, ViewGroup container, int layoutResId, IAdLoadListener listener);

    /**
     * Releases the ad last shown for the unit.
     */
    public abstract void destroyShownAd(String adUnitId);
}
