/*
 * Reports whether connecting to the billing service worked, with a PurchaseError on failure.
 */
package com.drarania.purchase;

/**
 * 计费服务连接结果回调
 */
public interface ConnectedCallback {

    void onSuccess();

    void onFail(PurchaseError error);
}
