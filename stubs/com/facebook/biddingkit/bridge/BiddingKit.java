// Stand-in for Facebook BiddingKit (not available here): init has nothing to set up.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    public static void init(Context context) {
        // Only prints a line; the real init sets up the kit with the context.
        System.out.println("[biddingkit] init");
    }
}
