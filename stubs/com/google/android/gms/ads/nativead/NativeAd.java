// Stand-in for the Google Mobile Ads SDK (not available here): a native ad whose assets name its
// ad unit id. It reports its impression and clicks to the loader's AdListener.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

public class NativeAd {
    private final String adUnitId;
    private AdListener adListener;
    private boolean impressed;

    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    /**
     * Always an icon here, whereas the SDK returns null for an ad without one.
     */
    public Image getIcon() {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.rgb(52, 168, 83));
            }
        };
    }

    public String getHeadline() {
        return "AdMob native " + adUnitId;
    }

    public String getBody() {
        return "Stand-in native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public void destroy() {
        adListener = null;
    }

    void impression() {
        if (impressed || adListener == null) return;
        impressed = true;
        adListener.onAdImpression();
    }

    void click() {
        if (adListener == null) return;
        adListener.onAdClicked();
        adListener.onAdOpened();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
