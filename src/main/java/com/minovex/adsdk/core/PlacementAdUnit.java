/*
 * Snapshot of one placement's config plus its ad units, sorted on construction so callers can walk
 * the list best-first. Sorting also stamps every unit with the top ecpm as its current high price.
 */
package com.minovex.adsdk.core;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.core.config.parse.AdConfig;
import com.minovex.adsdk.utils.SampleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A placement and its ad units, kept in waterfall order: the highest ecpm first, then the lower
 * priority number.
 */
public class PlacementAdUnit {
    public final String mPlacementId;
    public final int mBannerRefreshSeconds;
    public final int mAutoLoadSeconds;
    private final int mSampleSize;
    private final AdType mAdType;
    private final List<AdUnit> mAdUnits;

    public PlacementAdUnit(AdConfig.PlacementConfig config, List<AdUnit> adUnits) {
        mPlacementId = config.mPlacementId;
        mBannerRefreshSeconds = config.mBannerRefreshSeconds;
        mAutoLoadSeconds = config.mAutoLoadSeconds;
        mSampleSize = config.mSampleSize;
        mAdType = AdType.fromStr(config.mPlacementType);
        // Copied, so sorting never reorders the caller's list; getAdUnits then hands out this copy
        // itself rather than another copy.
        mAdUnits = new ArrayList<>(adUnits);
        sortAdUnitByPrice();
    }

    public AdType getAdType() {
        return mAdType;
    }

    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    public void sortAdUnitByPrice() {
        Collections.sort(mAdUnits, (a, b) -> {
            // Descending ecpm, with ties broken by ascending priority: units (2.0, p3), (1.0, p0),
            // (2.0, p1) sort to (2.0, p1), (2.0, p3), (1.0, p0).
            int byPrice = Double.compare(b.getEcpm(), a.getEcpm());
            return byPrice != 0 ? byPrice : Integer.compare(a.getPriority(), b.getPriority());
        });
        // An empty list gives 0, and the loop then stamps nothing; otherwise every unit, the first
        // included, gets the first unit's ecpm.
        double highPrice = mAdUnits.isEmpty() ? 0 : mAdUnits.get(0).getEcpm();
        for (AdUnit adUnit : mAdUnits) {
            adUnit.setCurrentHighPrice(highPrice);
        }
    }

    /**
     * Whether this device's daily sample number (0..9999) falls in the placement's sample size,
     * e.g. 2000 takes 20% of devices.
     */
    public boolean isSampleChoose() {
        return SampleUtils.getRandomNumberForSample() < mSampleSize;
    }
}
