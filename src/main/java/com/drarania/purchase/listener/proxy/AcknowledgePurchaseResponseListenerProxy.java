/*
 * Wraps a caller's acknowledge callback and relays each billing result to it through the inherited
 * runOnUiThread, passing the BillingResult on unchanged.
 */
package com.drarania.purchase.listener.proxy;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public class AcknowledgePurchaseResponseListenerProxy extends BaseListener implements AcknowledgePurchaseResponseListener {

    public AcknowledgePurchaseResponseListenerProxy(AcknowledgePurchaseResponseListener listener) {
        mAcknowledgePurchaseResponseListener = listener;
    }

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull final BillingResult billingResult) {
        // With no wrapped listener the response is dropped; the check comes before scheduling, so
        // the Runnable never runs against a null listener.
        if (null == mAcknowledgePurchaseResponseListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAcknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

}
