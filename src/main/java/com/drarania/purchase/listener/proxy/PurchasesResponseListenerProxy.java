/*
 * Adapts the billing library's purchase query response to the caller's PurchaseDetailsListener,
 * turning one callback into onSuccess or onFail, both invoked through the inherited runOnUiThread.
 */
package com.drarania.purchase.listener.proxy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.listener.PurchaseDetailsListener;

import java.util.ArrayList;
import java.util.List;

public class PurchasesResponseListenerProxy extends BaseListener implements PurchasesResponseListener {

    public PurchasesResponseListenerProxy(PurchaseDetailsListener listener) {
        mPurchaseDetailsListener = listener;
    }

    private PurchaseDetailsListener mPurchaseDetailsListener;

    @Override
    public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        // A proxy built with a null listener ignores the response instead of scheduling work.
        if (null == mPurchaseDetailsListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // On OK a null purchase list becomes a new empty ArrayList, so a query the
                    // library reports as null and one that finds nothing both reach onSuccess as
                    // an empty list.
                    mPurchaseDetailsListener.onSuccess(purchases == null ? new ArrayList<>() : purchases);
                }else {
                    mPurchaseDetailsListener.onFail(PurchaseError.get(billingResult.getResponseCode()));
                }
            }
        });
    }

}
