// Stand-in for the Google Mobile Ads SDK (not available here): the root of a native ad layout.
// Binding an ad makes the call-to-action view clickable; the impression is reported once the view
// is attached to a window.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.StandIn;

public class NativeAdView extends FrameLayout {
    private View callToActionView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here, as are the headline, body and media views, whereas the SDK registers each
     * asset view for clicks.
     */
    public void setIconView(View view) {
    }

    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setMediaView(MediaView view) {
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (callToActionView != null) callToActionView.setOnClickListener(v -> ad.click());
        if (isAttachedToWindow()) StandIn.post(ad::impression);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NativeAd ad = nativeAd;
        if (ad != null) StandIn.post(ad::impression);
    }
}
