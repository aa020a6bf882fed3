/*
 * getDefault returns HEIGHT_SMALL, the 50 dp height.
 */
package com.minovex.adsdk.common;

/**
 * Banner heights: 50, 60, 90 and 250 dp.
 */
public enum BannerSize {
    HEIGHT_SMALL,
    HEIGHT_SMALL_60,
    HEIGHT_MEDIUM,
    HEIGHT_LARGE;

    public static BannerSize getDefault() {
        return HEIGHT_SMALL;
    }
}
