// Stand-in for Facebook Audience Network (not available here): the AdChoices mark of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdOptionsView extends TextView {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout adLayout) {
        // The nativeAd and adLayout arguments are ignored, and only a text label is shown.
        super(context);
        setText("AdChoices");
        setTextSize(9);
    }
}
