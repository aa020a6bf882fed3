/*
 * Shared contract for the bidder wrappers, plus the helper that turns an auction winner into the
 * price JSON.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the Facebook bidder wrappers (interstitial, rewarded and native). Each runs one bidding
 * round; the win price JSON it builds goes up through bidderTokenLoadSuccess, bidderLoadSuccess and
 * biddershow to the bid statistics.
 */
public abstract class FacebookAbstractBidders {

    /**
     * Fills the waterfall of fixed-price entries that the bidder competes against.
     */
    public abstract void createBidderingWaterfall(String adUnitId, JSONObject waterfall);

    /**
     * Reports the displayed winner to the bidding kit.
     */
    public abstract void notifyBiddingKit(String adUnitId);

    public abstract boolean isValid();

    public abstract void destroy();

    /**
     * The auction result: the winning source, its price in dollars, and the seconds since the
     * token was first requested.
     */
    public JSONObject getJSONObject(WaterfallEntry winner, String adUnitId, long tokenStartRequestingTime) {
        JSONObject json = new JSONObject();
        try {
            json.put("adunitid", adUnitId);
            json.put("winbidder", winner.getEntryName());
            // The kit prices in cents, so 250 cents is stored as 2.5.
            json.put("ecpm", winner.getCPMCents() / 100.0);
            // Fractional seconds: 1500 ms gives 1.5.
            json.put("cost_seconds", (System.currentTimeMillis() - tokenStartRequestingTime) / 1000.0);
        } catch (JSONException e) {
            // A JSONException is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
