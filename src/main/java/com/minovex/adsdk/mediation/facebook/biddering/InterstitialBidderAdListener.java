/*
 * Callbacks for one interstitial bidding round. The three bidder methods hand over JSON as the
 * auction is won, as its ad loads and as it is shown; the rest relay the interstitial's own load,
 * error, click, impression, display and dismissal.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import com.minovex.adsdk.common.util.AdError;

import org.json.JSONObject;

/**
 * Events of a FacebookBidderInterstitial round and of the interstitial it loads.
 */
public interface InterstitialBidderAdListener {
    void onAdLoaded();

    void onError(AdError adError);

    void onAdClicked();

    void onLoggingImpression();

    /** The auction has a winner; the JSON is its win price. */
    void bidderTokenLoadSuccess(JSONObject jsonObject);

    /** The winning bid's ad has loaded. */
    void bidderLoadSuccess(JSONObject jsonObject);

    /** The winning bid's ad has been shown. */
    void biddershow(JSONObject jsonObject);

    void onInterstitialDisplayed();

    void onInterstitialDismissed();
}
