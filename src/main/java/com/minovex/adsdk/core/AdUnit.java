/*
 * Holds one unit's config as the strategies read it: network, ad type, placement and price. The
 * ecpm can be changed after construction, and AbsLoadStrategy reads it at impression time for
 * revenue. toString gives the form the load log prints.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Platform;

/**
 * One ad unit of a placement, as the ad config gives it. The ecpm changes with the price list.
 */
public class AdUnit {
    private final String mPlacementId;
    private final String mAdUnitId;
    private double mEcpm;
    private final Platform mPlatform;
    private final AdType mAdType;
    private final String mCustomGroupName;
    private final int mPriority;
    private final String mIdType;
    private double mCurrentHighPrice;

    public AdUnit(String placementId, String adUnitId, double ecpm, Platform platform, AdType adType,
                  String customGroupName, int priority, String idType) {
        mPlacementId = placementId;
        mAdUnitId = adUnitId;
        mEcpm = ecpm;
        mPlatform = platform;
        mAdType = adType;
        mCustomGroupName = customGroupName;
        mPriority = priority;
        mIdType = idType;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public double getEcpm() {
        return mEcpm;
    }

    public void setEcpm(double ecpm) {
        // Later impressions are valued at the new price, since AbsLoadStrategy reads getEcpm only
        // when an impression arrives.
        mEcpm = ecpm;
    }

    public Platform getPlatform() {
        return mPlatform;
    }

    public AdType getAdType() {
        return mAdType;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * "bidding" marks a unit the server auctions.
     */
    public String getIdType() {
        return mIdType;
    }

    /**
     * The highest ecpm of the unit's placement, set when the placement is sorted.
     */
    public double getCurrentHighPrice() {
        return mCurrentHighPrice;
    }

    /**
     * Package-private: set only from within the core package.
     */
    void setCurrentHighPrice(double currentHighPrice) {
        mCurrentHighPrice = currentHighPrice;
    }

    @Override
    public String toString() {
        // For example, "admob:unit1(groupA, 1.5)", using the platform's lowercase config name.
        return mPlatform.getName() + ":" + mAdUnitId + "(" + mCustomGroupName + ", " + mEcpm + ")";
    }
}
