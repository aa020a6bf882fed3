// Stand-in for Facebook Audience Network (not available here): a banner. Once loaded it is a view
// that shows its placement id; the impression is reported when it is attached to a window.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        StandIn.post(() -> {
            if (destroyed) return;
            // Unlike Audience Network, which requests a banner over the network and can answer
            // with no fill, this stub fills every non-empty placement id without any network
            // request.
            AdError error = StandIn.loadError(placementId);
            StandIn.log("banner", placementId, error);
            if (error != null) {
                if (listener != null) listener.onError(this, error);
                return;
            }
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText("Facebook banner " + placementId);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(24, 119, 242));
            text.setGravity(Gravity.CENTER);
            int height = Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            text.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
            if (isAttachedToWindow()) impression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) StandIn.post(this::impression);
    }

    private void impression() {
        if (impressed || destroyed) return;
        impressed = true;
        if (listener != null) listener.onLoggingImpression(this);
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            listener = adListener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }

    public static class AdViewLoadConfig {
        private final AdListener listener;

        private AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}
