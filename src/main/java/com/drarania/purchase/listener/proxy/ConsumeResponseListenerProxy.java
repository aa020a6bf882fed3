/*
 * Adapts the billing library's consume response to the caller's ConsumePurchaseListener, splitting
 * the single callback into success and failure calls made through the inherited runOnUiThread.
 */
package com.drarania.purchase.listener.proxy;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.listener.ConsumePurchaseListener;

public class ConsumeResponseListenerProxy extends BaseListener implements ConsumeResponseListener {

    public ConsumeResponseListenerProxy(ConsumePurchaseListener listener) {
        mConsumePurchaseListener = listener;
    }

    private ConsumePurchaseListener mConsumePurchaseListener;

    @Override
    public void onConsumeResponse(@NonNull final BillingResult billingResult, @NonNull final String purchaseToken) {
        if (null == mConsumePurchaseListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only response code OK counts as success and hands back the consumed purchase
                // token; any other code is turned into a PurchaseError by PurchaseError.get and
                // sent to onFail.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mConsumePurchaseListener.onSuccess(purchaseToken);
                }else {
                    mConsumePurchaseListener.onFail(PurchaseError.get(billingResult.getResponseCode()));
                }
            }
        });
    }

}
