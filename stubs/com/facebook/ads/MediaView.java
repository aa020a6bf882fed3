// Stand-in for Facebook Audience Network (not available here): the media or icon area of a native
// ad; the layout gives it its look.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This is an empty frame, while the SDK's MediaView draws the ad's image or video.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
