/*
 * Adapts the billing library's product details response to the caller's ProductDetailsListener,
 * splitting it into onSuccess and onFail calls made through the inherited runOnUiThread; a null
 * listener drops the response.
 */
package com.drarania.purchase.listener.proxy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.listener.ProductDetailsListener;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsResponseListenerProxy extends BaseListener implements ProductDetailsResponseListener {

    public ProductDetailsResponseListenerProxy(ProductDetailsListener listener) {
        mProductDetailsListener = listener;
    }

    private ProductDetailsListener mProductDetailsListener;

    @Override
    public void onProductDetailsResponse(@NonNull final BillingResult billingResult, @Nullable final List<ProductDetails> productDetailsList) {
        if (null == mProductDetailsListener) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The library may deliver a null list; it is swapped for a new empty ArrayList
                    // so onSuccess never receives null, while a non-null list is passed on as the
                    // same instance.
                    mProductDetailsListener.onSuccess(productDetailsList == null ? new ArrayList<>() : productDetailsList);
                }else {
                    // Any code other than OK goes to onFail as the PurchaseError that
                    // PurchaseError.get maps it to, and the list is ignored.
                    mProductDetailsListener.onFail(PurchaseError.get(billingResult.getResponseCode()));
                }
            }
        });
    }

}
