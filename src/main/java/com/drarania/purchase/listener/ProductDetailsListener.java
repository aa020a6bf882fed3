/*
 * Callback pair for a product details query, with the billing library's ProductDetails list on
 * success or a PurchaseError on failure.
 */
package com.drarania.purchase.listener;

import com.android.billingclient.api.ProductDetails;
import com.drarania.purchase.PurchaseError;

import java.util.List;

/**
 * 商品信息查询回调，成功时列表不为 null
 */
public interface ProductDetailsListener {

    void onSuccess(List<ProductDetails> productDetailsList);

    void onFail(PurchaseError error);
}
