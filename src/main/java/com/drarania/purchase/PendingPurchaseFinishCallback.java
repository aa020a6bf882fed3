/*
 * Notifies when a pending purchase completes, along with the configured product it matched.
 */
package com.drarania.purchase;

import com.android.billingclient.api.Purchase;

/**
 * 待处理订单完成回调，productId 是订单匹配到的已配置商品 id
 */
public interface PendingPurchaseFinishCallback {

    void onPendingPurchaseFinished(Purchase purchase, String productId);
}
