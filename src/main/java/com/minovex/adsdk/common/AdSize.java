package com.minovex.adsdk.common;

import android.view.ViewGroup;

/**
 * Width and height of a splash ad, in pixels or ViewGroup.LayoutParams.MATCH_PARENT.
 */
public class AdSize {
    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Full screen.
     */
    public static AdSize getDefaultAdSize() {
        return new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
