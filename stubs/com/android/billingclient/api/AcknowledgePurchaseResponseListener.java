// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the Play Store is not available here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
