// Stand-in for Facebook Audience Network (not available here): an interstitial. A show runs
// displayed, impression, then dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        bid = config.bid;
        load("interstitial", error -> {
            if (listener == null) return;
            if (error == null) listener.onAdLoaded(this);
            else listener.onError(this, error);
        });
    }

    public boolean show() {
        if (!startShow("interstitial")) return false;
        // All three callbacks fire at once in one posted task, and no screen is shown; in the SDK,
        // the dismissed callback waits until the user closes the ad.
        StandIn.post(() -> {
            if (listener == null) return;
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        listener = null;
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener adListener) {
            listener = adListener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bidPayload) {
            bid = bidPayload;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;
        private final String bid;

        private InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
