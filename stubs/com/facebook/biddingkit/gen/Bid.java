// Stand-in for Facebook BiddingKit (not available here).
package com.facebook.biddingkit.gen;

public interface Bid {
    String getBidderName();

    /** The price in cents. */
    double getPrice();

    String getPlacementId();

    String getPayload();
}
