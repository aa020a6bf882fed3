// Stand-in for Google Play Billing's Purchase (the Play Store is not available here). A test builds
// one from JSON and hands it to the stand-in's BillingClient; nothing else makes one.
// Keys: orderId, productId, purchaseToken, purchaseTime, purchaseState (PurchaseState's values),
// acknowledged.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        // The stored number is returned as it is, and a missing one gives UNSPECIFIED_STATE. Play
        // Billing's Purchase maps its JSON field instead: a raw 4 reads as PENDING, and anything
        // else, missing included, reads as PURCHASED.
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    /** The same purchase, acknowledged, as the store keeps it after an acknowledge. */
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(originalJson).put("acknowledged", true).toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
