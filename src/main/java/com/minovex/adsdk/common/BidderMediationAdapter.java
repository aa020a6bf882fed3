/*
 * Turns the Adapter's bidder load and show entry points into per-format hooks for networks that
 * load through an auction. Each load first calls the inherited startLoad with the request and
 * listener. It then calls the format's doLoadBidder hook with the unit id taken from the request
 * and the bidder JSON passed on unchanged. Each show calls startShow with the unit id and listener
 * and hands the ResponseAd it returns to the format's doShowBid hook, so subclasses implement only
 * the eight hooks.
 */
package com.minovex.adsdk.common;

import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Base of the adapters that load through an auction. The bidder load and show calls remember the
 * listener of the ad unit, as the plain ones do, and go to the doLoadBidder* and doShowBid* hooks;
 * the bidder JSON lists the placement's units as the auction's floors.
 */
public abstract class BidderMediationAdapter extends MediationAdapter {

    public abstract void doLoadBidderInterstitialAd(String adUnitId, RequestAd requestAd,
                                                    IAdLoadListener listener, JSONObject bidderJson);

    public abstract void doLoadBidderRewardedAd(String adUnitId, RequestAd requestAd,
                                                IAdLoadListener listener, JSONObject bidderJson);

    protected abstract void doLoadBidderNativeAd(String adUnitId, RequestAd requestAd,
                                                 IAdLoadListener listener, JSONObject bidderJson);

    protected abstract void doLoadBidderBannerAd(String adUnitId, RequestAd requestAd, BannerSize bannerSize,
                                                 IAdLoadListener listener, JSONObject bidderJson);

    protected abstract void doShowBidRewardedVideoAd(String adUnitId, ResponseAd responseAd);

    protected abstract void doShowBidInterstitialAd(String adUnitId, ResponseAd responseAd);

    protected abstract void doShowBidBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container);

    protected abstract void doShowBidNativeAd(String adUnitId, ViewGroup container, int layoutResId,
                                              ResponseAd responseAd);

    @Override
    public void loadBidderRewardedAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson) {
        // startLoad runs before the hook, so whatever it records for the request is in place
        // before the network can call back.
        startLoad(requestAd, listener);
        doLoadBidderRewardedAd(requestAd.getAdUnitId(), requestAd, listener, bidderJson);
    }

    @Override
    public void loadBidderInterstitialAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson) {
        startLoad(requestAd, listener);
        doLoadBidderInterstitialAd(requestAd.getAdUnitId(), requestAd, listener, bidderJson);
    }

    @Override
    public void loadBidderBannerAd(RequestAd requestAd, BannerSize bannerSize, IAdLoadListener listener,
                                   JSONObject bidderJson) {
        startLoad(requestAd, listener);
        doLoadBidderBannerAd(requestAd.getAdUnitId(), requestAd, bannerSize, listener, bidderJson);
    }

    @Override
    public void loadBidderNativeAd(RequestAd requestAd, IAdLoadListener listener, JSONObject bidderJson) {
        startLoad(requestAd, listener);
        doLoadBidderNativeAd(requestAd.getAdUnitId(), requestAd, listener, bidderJson);
    }

    @Override
    public void showBidderRewardedAd(String adUnitId, IAdLoadListener listener) {
        // startShow is evaluated first, as an argument, so it always runs before the show hook,
        // which receives the ResponseAd it returns.
        doShowBidRewardedVideoAd(adUnitId, startShow(adUnitId, listener));
    }

    @Override
    public void showBidderInterstitialAd(String adUnitId, IAdLoadListener listener) {
        doShowBidInterstitialAd(adUnitId, startShow(adUnitId, listener));
    }

    @Override
    public void showBidderBannerAd(String adUnitId, ViewGroup container, IAdLoadListener listener) {
        doShowBidBannerAd(adUnitId, startShow(adUnitId, listener), container);
    }

    @Override
    public void showBidderNativeAd(String adUnitId, ViewGroup container, int layoutResId, IAdLoadListener listener) {
        // Unlike the other show hooks, the native hook takes the ResponseAd last, after the
        // container and the layout id.
        doShowBidNativeAd(adUnitId, container, layoutResId, startShow(adUnitId, listener));
    }
}
