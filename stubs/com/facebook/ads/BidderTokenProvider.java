// Stand-in for Facebook Audience Network (not available here): a bidder token names the app and
// one bid request.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    /**
     * Builds the token from the package name and a random UUID, unlike the SDK's opaque encoded
     * token.
     */
    public static String getBidderToken(Context context) {
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
