// Stand-in for Facebook Audience Network (not available here): a native ad whose assets name its
// placement id. A load fills for a non-empty placement id; a loaded ad is invalidated by destroy
// or an hour after the load.
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {
    final String placementId;
    NativeAdListener listener;
    private boolean destroyed;
    private long loadedAt = -1;

    NativeAdBase(String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        StandIn.post(() -> {
            if (destroyed) return;
            AdError error = StandIn.loadError(placementId);
            StandIn.log("native" + (config.bid != null ? " (bid)" : ""), placementId, error);
            if (error == null) loadedAt = StandIn.now();
            if (listener == null) return;
            if (error == null) {
                listener.onAdLoaded(this);
                // Media-downloaded follows the load at once here, with nothing downloaded.
                listener.onMediaDownloaded(this);
            } else {
                listener.onError(this, error);
            }
        });
    }

    public abstract void unregisterView();

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    /**
     * These assets are fixed strings here, while the SDK returns those of the served ad.
     */
    public String getAdCallToAction() {
        return "Install";
    }

    public String getAdvertiserName() {
        return "Facebook native " + placementId;
    }

    public String getAdBodyText() {
        return "Stand-in native ad";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0 && !destroyed;
    }

    public boolean isAdInvalidated() {
        return destroyed || (loadedAt >= 0 && StandIn.now() - loadedAt > StandIn.VALID_MS);
    }

    public void destroy() {
        destroyed = true;
        unregisterView();
        listener = null;
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;
        private String bid;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener adListener) {
            listener = adListener;
            return this;
        }

        public NativeAdLoadConfigBuilder withBid(String bidPayload) {
            bid = bidPayload;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener, bid);
        }
    }

    public static class NativeLoadAdConfig {
        private final NativeAdListener listener;
        private final String bid;

        private NativeLoadAdConfig(NativeAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
