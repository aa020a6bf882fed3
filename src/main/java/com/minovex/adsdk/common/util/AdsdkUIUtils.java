/*
 * Small view helper that lets an ad view be detached before it goes into a new container.
 */
package com.minovex.adsdk.common.util;

import android.view.View;
import android.view.ViewGroup;

public class AdsdkUIUtils {
    /**
     * Detaches the view from its parent, if any, and returns it.
     */
    public static View removeViewFromSuper(View view) {
        // A null view, or a parent that is not a ViewGroup, is returned as is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
