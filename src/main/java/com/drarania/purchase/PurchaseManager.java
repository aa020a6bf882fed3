/*
 * Static entry points for the app, each forwarding unchanged to the PurchaseDispatcher singleton,
 * or to EventManager for the statistics id. init must run first. Before it, queryPurchases,
 * consumeAsync and uncached product queries fail with SERVICE_UNAVAILABLE, buy fails because the
 * cache is still empty, and the price getters return their empty values.
 */
package com.drarania.purchase;

import com.android.billingclient.api.ProductDetails;
import com.drarania.purchase.event.EventManager;
import com.drarania.purchase.listener.ConsumePurchaseListener;
import com.drarania.purchase.listener.ProductDetailsListener;
import com.drarania.purchase.listener.PurchaseDetailsListener;

import java.util.List;
import java.util.Map;

/**
 * 对外暴露接口
 */
public class PurchaseManager {

    /**
     * 初始化
     */
    public static void init(InitParameter initParameter) {
        PurchaseDispatcher.get().init(initParameter);
    }

    /**
     * 设置统计id
     */
    public static void setLearningsId(String learningsId) {
        EventManager.get().setLearningsId(learningsId);
    }

    /**
     * 查询购买信息
     */
    public static void queryPurchases(String productType, PurchaseDetailsListener purchaseDetailsListener) {
        PurchaseDispatcher.get().queryPurchases(productType, purchaseDetailsListener);
    }

    /**
     * 是否处于服务状态
     */
    public static boolean isConnectionSuccess() {
        return PurchaseDispatcher.get().isConnectionSuccess();
    }

    /**
     * 支付调度
     */
    public static void buy(PurchaseDispatcher.BuyParams params) {
        // Only ids already in the product cache can be bought, so their details must be queried
        // first.
        PurchaseDispatcher.get().buy(params);
    }

    /**
     * 消耗支付凭证
     * @param purchaseToken 消耗凭证，这里传的是订单类里面获取到的 {@link com.android.billingclient.api.Purchase#getPurchaseToken()}
     * @param consumePurchaseListener 消耗凭证回传
     */
    public static void consumeAsync(String purchaseToken, ConsumePurchaseListener consumePurchaseListener) {
        PurchaseDispatcher.get().consumeAsync(purchaseToken, consumePurchaseListener);
    }

    /**
     * 查询商品信息
     */
    public static void queryProductDetails(String productType, List<String> productIdList, ProductDetailsListener listener) {
        // This is the way to fill the cache; requests whose ids are all cached are answered
        // without contacting the service.
        PurchaseDispatcher.get().queryProductDetails(productType, productIdList, listener);
    }

    /**
     * 根据商品拿本地价格
     */
    public static String getPriceByProductId(String productId) {
        return PurchaseDispatcher.get().getPriceByProductId(productId);
    }

    public static long getPriceAmountMicrosByProductId(String productId) {
        return PurchaseDispatcher.get().getPriceAmountMicrosByProductId(productId);
    }

    public static String getPriceCurrencyCodeByProductId(String productId) {
        return PurchaseDispatcher.get().getPriceCurrencyCodeByProductId(productId);
    }

    public static Map<String, ProductDetails> getProductDetailsMap(){
        // This is the dispatcher's live cache, not a copy.
        return PurchaseDispatcher.get().getProductDetailsHashMap();
    }

    public static ProductDetails getProductDetailsByProductId(String productId){
        return PurchaseDispatcher.get().getProductDetailsByProductId(productId);
    }
}
