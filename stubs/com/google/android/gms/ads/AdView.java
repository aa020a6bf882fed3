// Stand-in for the Google Mobile Ads SDK (not available here): a banner. Once loaded it is a view
// that shows its ad unit id; the impression is reported when it is attached to a window.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        StandIn.post(() -> {
            if (destroyed) return;
            // An unset ad unit id ends in a failure callback here, while the SDK's loadAd throws
            // if the ad unit id or size is unset.
            LoadAdError error = StandIn.loadError(adUnitId);
            System.out.println("[admob] banner " + adUnitId + (error == null ? " loaded" : " failed: " + error));
            if (error != null) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
                return;
            }
            removeAllViews();
            // The ad is a text label naming the ad unit, not a served creative.
            TextView text = new TextView(getContext());
            text.setText("AdMob banner " + adUnitId);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(Color.rgb(26, 115, 232));
            text.setGravity(Gravity.CENTER);
            int width = adSize == null ? LayoutParams.MATCH_PARENT : adSize.getWidthInPixels(getContext());
            int height = adSize == null ? LayoutParams.WRAP_CONTENT : adSize.getHeightInPixels(getContext());
            addView(text, new LayoutParams(width, height));
            text.setOnClickListener(v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                }
            });
            loaded = true;
            impressed = false;
            if (adListener != null) adListener.onAdLoaded();
            if (isAttachedToWindow()) impression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) StandIn.post(this::impression);
    }

    private void impression() {
        if (impressed || destroyed || !loaded) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
