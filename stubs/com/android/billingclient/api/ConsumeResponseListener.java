// Stand-in for Google Play Billing's ConsumeResponseListener (the Play Store is not available here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
