/*
 * Builds a snapshot of an ad unit for the host. generate copies the unit's platform, id, ecpm, ad
 * type name and floors into a new object, and a null unit yields the default, invalid info. The
 * fields are private and written only in generate, so an instance never changes after it is
 * returned.
 */
package com.minovex.adsdk;

import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.core.AdUnit;

/**
 * What the host learns of an ad unit. new AdUnitInfo() is "nothing": not valid, platform UNKNOWN.
 */
public class AdUnitInfo {
    private boolean mIsValid;
    private Platform mPlatform = Platform.UNKNOWN;
    private String mAdUnitId = "";
    private double mEcpm;
    private String mAdType = "";
    private double mTotalWaterfallFloor;
    private double mCurrentWaterfallFloor;

    /**
     * The total floor is the highest ecpm of the unit's placement, the current one the unit's own.
     */
    public static AdUnitInfo generate(AdUnit adUnit) {
        AdUnitInfo info = new AdUnitInfo();
        // A null unit skips every copy, leaving isValid false, the platform UNKNOWN, both strings
        // empty and all prices zero.
        if (adUnit != null) {
            info.mIsValid = true;
            info.mPlatform = adUnit.getPlatform();
            info.mAdUnitId = adUnit.getAdUnitId();
            info.mEcpm = adUnit.getEcpm();
            info.mAdType = adUnit.getAdType().name;
            info.mTotalWaterfallFloor = adUnit.getCurrentHighPrice();
            // The current floor is taken from the same getter as mEcpm, so getEcpm and
            // getCurrentWaterfallFloor always return the same value.
            info.mCurrentWaterfallFloor = adUnit.getEcpm();
        }
        return info;
    }

    public boolean getIsValid() {
        return mIsValid;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public double getEcpm() {
        return mEcpm;
    }

    public String getAdType() {
        return mAdType;
    }

    public double getTotalWaterfallFloor() {
        return mTotalWaterfallFloor;
    }

    public double getCurrentWaterfallFloor() {
        return mCurrentWaterfallFloor;
    }
}
