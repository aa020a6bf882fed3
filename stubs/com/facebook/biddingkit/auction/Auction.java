// Stand-in for Facebook BiddingKit (not available here): a plain auction. It asks each bidder for
// a bid, inserts the highest bid into a copy of the waterfall and hands that copy to the listener.
// It runs on the caller's thread.
package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.ArrayList;
import java.util.List;

public class Auction {
    private final List<Bidder> bidders;

    private Auction(List<Bidder> bidders) {
        this.bidders = bidders;
    }

    public void startAuction(Waterfall waterfall, AuctionListener listener) {
        Bid best = null;
        for (Bidder bidder : bidders) {
            Bid bid = bidder == null ? null : bidder.requestBid();
            if (bid != null && (best == null || bid.getPrice() > best.getPrice())) best = bid;
        }
        System.out.println("[biddingkit] auction " + (best == null ? "no bid"
                : "winner " + best.getBidderName() + " " + best.getPrice() + " cents"));
        Waterfall result = waterfall.createWaterfallCopy();
        if (best != null) result.insert(best);
        listener.onAuctionCompleted(result);
    }

    public void notifyDisplayWinner(WaterfallEntry winner) {
        for (Bidder bidder : bidders) {
            if (bidder != null) bidder.notifyDisplayWinner(winner);
        }
    }

    public static class Builder {
        private final List<Bidder> bidders = new ArrayList<>();

        public Builder addBidder(Bidder bidder) {
            bidders.add(bidder);
            return this;
        }

        public Auction build() {
            return new Auction(bidders);
        }
    }
}
