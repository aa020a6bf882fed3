// Stand-in for Facebook BiddingKit (not available here).
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
    INTERSTITIAL,
    REWARDED_VIDEO,
    NATIVE
}
