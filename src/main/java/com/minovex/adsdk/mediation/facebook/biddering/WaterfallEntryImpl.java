/*
 * Immutable WaterfallEntry for the bidding kit that returns its three constructor values
 * unchanged, so a waterfall can order entries by CPM and name the winning source.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

/**
 * One waterfall source: a configured ad unit (no bid, its ecpm as a floor) or a bid from an
 * auction.
 */
public class WaterfallEntryImpl implements WaterfallEntry {
    private final Bid mBid;
    private final double mCPMCents;
    private final String mEntryName;

    /**
     * WaterfallImpl fills this from a bid's own price and bidder name; for a configured unit the
     * bid is null.
     */
    public WaterfallEntryImpl(Bid bid, double cpmCents, String entryName) {
        mBid = bid;
        mCPMCents = cpmCents;
        mEntryName = entryName;
    }

    @Override
    public Bid getBid() {
        return mBid;
    }

    @Override
    public double getCPMCents() {
        return mCPMCents;
    }

    @Override
    public String getEntryName() {
        return mEntryName;
    }
}
