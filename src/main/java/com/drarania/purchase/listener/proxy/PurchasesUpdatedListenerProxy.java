/*
 * Relays purchase update callbacks to a wrapped PurchasesUpdatedListener through the inherited
 * runOnUiThread; unlike the other proxies it keeps the raw BillingResult and does no success
 * check.
 */
package com.drarania.purchase.listener.proxy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchasesUpdatedListenerProxy extends BaseListener implements PurchasesUpdatedListener {

    public PurchasesUpdatedListenerProxy(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    private PurchasesUpdatedListener mPurchasesUpdatedListener;

    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        if (null == mPurchasesUpdatedListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The purchases list is forwarded as received and may be null, so the wrapped
                // listener has to handle that case itself.
                mPurchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
            }
        });
    }

}
