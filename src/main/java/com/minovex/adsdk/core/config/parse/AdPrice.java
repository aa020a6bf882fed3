/*
 * Parses the price list JSON into a lookup from ad unit id to ecpm.
 */
package com.minovex.adsdk.core.config.parse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price list: [{adUnitId, requestNetwork, ecpm}].
 */
public class AdPrice {

    /**
     * adUnitId → ecpm. "[]" gives an empty map; malformed JSON throws.
     */
    public static Map<String, Double> fromString(String json) throws JSONException {
        Map<String, Double> prices = new HashMap<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing adUnitId or ecpm throws; a repeated adUnitId keeps its last ecpm, and
            // requestNetwork is never read.
            prices.put(item.getString("adUnitId"), item.getDouble("ecpm"));
        }
        return prices;
    }
}
