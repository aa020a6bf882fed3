/*
 * Receives one purchase's outcome: a completed purchase, a pending purchase, or a PurchaseError.
 */
package com.drarania.purchase;

import com.android.billingclient.api.Purchase;

/**
 * 单次购买结果回调
 */
public interface BuyCallback {

    void onSuccess(Purchase purchase);

    void onPending(Purchase purchase);

    void onFail(PurchaseError error);
}
