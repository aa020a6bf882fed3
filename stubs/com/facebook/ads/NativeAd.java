// Stand-in for Facebook Audience Network (not available here): a native ad bound to the views the
// app registers. The clickable views report clicks; the impression is reported once the ad view is
// attached to a window.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends NativeAdBase {
    private final List<View> clickables = new ArrayList<>();
    private View adView;
    private boolean impressed;
    private final View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            StandIn.post(NativeAd.this::impression);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView iconView, List<View> clickableViews) {
        // The icon view is dropped here; the SDK fills it with the ad's icon.
        registerViewForInteraction(view, mediaView, clickableViews);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        unregisterView();
        adView = view;
        for (View v : clickableViews) {
            v.setOnClickListener(c -> {
                if (listener != null) listener.onAdClicked(this);
            });
            clickables.add(v);
        }
        view.addOnAttachStateChangeListener(attach);
        // The impression is logged as soon as the view is attached, with no visibility check such
        // as the SDK makes.
        if (view.isAttachedToWindow()) StandIn.post(this::impression);
    }

    @Override
    public void unregisterView() {
        for (View v : clickables) v.setOnClickListener(null);
        clickables.clear();
        if (adView != null) adView.removeOnAttachStateChangeListener(attach);
        adView = null;
    }

    private void impression() {
        if (impressed || adView == null || listener == null) return;
        impressed = true;
        listener.onLoggingImpression(this);
    }
}
