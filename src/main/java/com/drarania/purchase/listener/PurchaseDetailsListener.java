/*
 * Callback pair for a purchases query, delivering the billing library's Purchase list on success
 * or a PurchaseError on failure.
 */
package com.drarania.purchase.listener;

import com.android.billingclient.api.Purchase;
import com.drarania.purchase.PurchaseError;

import java.util.List;

/**
 * 订单查询回调，成功时列表不为 null
 */
public interface PurchaseDetailsListener {

    void onSuccess(List<Purchase> purchases);

    void onFail(PurchaseError error);
}
