// Stand-in for Facebook BiddingKit (not available here): one source of bids in an auction.
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

public interface Bidder {
    /** Asks for a bid; null when the bidder does not bid. */
    Bid requestBid();

    /** Tells the bidder which entry was displayed, so it learns whether its bid won. */
    void notifyDisplayWinner(WaterfallEntry winner);
}
