package com.minovex.adsdk.common;

/**
 * Banner heights in dp.
 */
public enum BannerSize {
    HEIGHT_SMALL(50),
    HEIGHT_SMALL_60(60),
    HEIGHT_MEDIUM(90),
    HEIGHT_LARGE(250);

    private final int mHeightDp;

    BannerSize(int heightDp) {
        mHeightDp = heightDp;
    }

    public int getHeightDp() {
        return mHeightDp;
    }

    public static BannerSize getDefault() {
        return HEIGHT_SMALL;
    }
}
