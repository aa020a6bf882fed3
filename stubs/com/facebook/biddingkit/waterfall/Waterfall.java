// Stand-in for Facebook BiddingKit (not available here): the app's ranked ad sources, into which
// an auction inserts the bids it receives.
package com.facebook.biddingkit.waterfall;

import com.facebook.biddingkit.gen.Bid;

public interface Waterfall {
    Waterfall createWaterfallCopy();

    void insert(Bid bid);

    void insert(WaterfallEntry entry);

    Iterable<WaterfallEntry> entries();
}
