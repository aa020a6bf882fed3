// Stand-in for Facebook BiddingKit (not available here): the Audience Network bidder. With a
// token and a placement it bids a flat 100 cents for that placement; the bid's payload carries
// the token. It prints whether its bid was displayed.
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

public class FacebookBidder implements Bidder {
    public static final String NAME = "FACEBOOK_BIDDER";
    private static final double PRICE_CENTS = 100;

    private final String appId;
    private final String placementId;
    private final FacebookAdBidFormat format;
    private final String bidToken;

    private FacebookBidder(Builder builder) {
        appId = builder.appId;
        placementId = builder.placementId;
        format = builder.format;
        bidToken = builder.bidToken;
    }

    @Override
    public Bid requestBid() {
        if (placementId == null || placementId.isEmpty() || bidToken == null || bidToken.isEmpty()) {
            return null;
        }
        final String payload = format + ":" + appId + ":" + bidToken;
        return new Bid() {
            @Override
            public String getBidderName() {
                return NAME;
            }

            @Override
            public double getPrice() {
                // The price is a flat 100 cents, and no request leaves the device; the real bidder
                // asks the Audience Network server, which sets the price and payload.
                return PRICE_CENTS;
            }

            @Override
            public String getPlacementId() {
                return placementId;
            }

            @Override
            public String getPayload() {
                return payload;
            }
        };
    }

    @Override
    public void notifyDisplayWinner(WaterfallEntry winner) {
        boolean won = winner != null && NAME.equals(winner.getEntryName());
        // Only prints the outcome; the real bidder reports it to its server.
        System.out.println("[biddingkit] " + NAME + " " + placementId + (won ? " won" : " lost")
                + (winner == null ? "" : " (displayed " + winner.getEntryName() + ")"));
    }

    public static class Builder {
        private final String appId;
        private final String placementId;
        private final FacebookAdBidFormat format;
        private final String bidToken;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String bidToken) {
            this.appId = appId;
            this.placementId = placementId;
            this.format = format;
            this.bidToken = bidToken;
        }

        public Bidder build() {
            return new FacebookBidder(this);
        }
    }
}
