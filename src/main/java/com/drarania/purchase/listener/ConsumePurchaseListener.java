/*
 * Reports a consume result: the purchase token on success, a PurchaseError on failure.
 */
package com.drarania.purchase.listener;

import com.drarania.purchase.PurchaseError;

/**
 * 消耗订单结果回调
 */
public interface ConsumePurchaseListener {

    void onSuccess(String purchaseToken);

    void onFail(PurchaseError error);
}
