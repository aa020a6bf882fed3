// Stand-in for the Google Mobile Ads SDK (not available here): the media area of a native ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here, whereas the SDK applies the scale type to the media image.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
    }
}
