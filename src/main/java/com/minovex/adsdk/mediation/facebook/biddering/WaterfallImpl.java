/*
 * List-backed Waterfall kept sorted from highest to lowest CPM by insert. createWaterfallCopy
 * gives each auction its own list, so bids inserted there never alter this one.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The waterfall a bidder wrapper auctions against, kept in descending CPM order. An auction works
 * on a copy and inserts each bid as an entry named after its bidder.
 */
public class WaterfallImpl implements Waterfall {
    private final List<WaterfallEntry> mEntries = new ArrayList<>();

    @Override
    public Waterfall createWaterfallCopy() {
        WaterfallImpl copy = new WaterfallImpl();
        // Shallow copy: the entry objects are shared but the list is new, so later inserts stay in
        // the copy.
        copy.mEntries.addAll(mEntries);
        return copy;
    }

    @Override
    public void insert(Bid bid) {
        insert(new WaterfallEntryImpl(bid, bid.getPrice(), bid.getBidderName()));
    }

    @Override
    public void insert(WaterfallEntry entry) {
        // Linear scan past every entry whose CPM is at least as high, so ties keep arrival order:
        // inserting 200 into 300, 200, 100 lands at index 2, after the existing 200.
        int i = 0;
        while (i < mEntries.size() && mEntries.get(i).getCPMCents() >= entry.getCPMCents()) {
            i++;
        }
        mEntries.add(i, entry);
    }

    @Override
    public Iterable<WaterfallEntry> entries() {
        return mEntries;
    }
}
