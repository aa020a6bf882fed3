// Stand-in for Facebook Audience Network (not available here): what the stand-in interstitial and
// rewarded video share. A load fills for a non-empty placement id; a loaded ad is invalidated by
// its show, by destroy, or an hour after the load.
package com.facebook.ads;

abstract class FullScreenAd implements Ad {
    final String placementId;
    String bid;
    boolean destroyed;
    private boolean shown;
    private long loadedAt = -1;

    FullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    /** Posts the load; the result goes to onResult with a null error on a fill. */
    void load(String what, LoadResult onResult) {
        StandIn.post(() -> {
            if (destroyed) return;
            // Any non-empty placement id fills here with no network request, unlike the Audience
            // Network SDK, which asks its servers and can answer with no fill.
            AdError error = StandIn.loadError(placementId);
            StandIn.log(what + (bid != null ? " (bid)" : ""), placementId, error);
            if (error == null) {
                loadedAt = StandIn.now();
                shown = false;
            }
            onResult.onResult(error);
        });
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0 && !destroyed;
    }

    public boolean isAdInvalidated() {
        return destroyed || shown || (loadedAt >= 0 && StandIn.now() - loadedAt > StandIn.VALID_MS);
    }

    /** Starts a show when the ad is loaded and still valid. */
    boolean startShow(String what) {
        if (!isAdLoaded() || isAdInvalidated()) return false;
        shown = true;
        System.out.println("[fan] show " + what + " " + placementId);
        return true;
    }

    public void destroy() {
        destroyed = true;
    }

    interface LoadResult {
        void onResult(AdError error);
    }
}
