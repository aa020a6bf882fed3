// Stand-in for Google Play Billing's BillingClientStateListener (the Play Store is not available here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
