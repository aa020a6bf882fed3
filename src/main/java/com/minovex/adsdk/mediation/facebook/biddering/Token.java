/*
 * Immutable holder for one bidder token string, set once in the constructor and only read
 * afterwards.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

/**
 * The bidder token fetched in the background by a bidder wrapper's token task.
 */
public class Token {
    private final String mToken;

    public Token(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
