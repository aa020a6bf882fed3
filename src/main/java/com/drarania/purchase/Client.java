/*
 * Wraps a Play Billing client that connects as soon as it is built, reports each connection result
 * to a ConnectedCallback, and schedules reconnects through a main-looper Handler after failures or
 * disconnects. A purchase starts in buy, which pushes the product and its callback onto a stack.
 * The later onPurchasesUpdated result is matched against the top of that stack and settled by
 * popping it into a success, pending or failure callback. In-app products that are not yet
 * acknowledged are acknowledged before success is reported, while subscriptions report success at
 * once. A token set keeps one token from being acknowledged twice at the same time.
 */
package com.drarania.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.drarania.purchase.listener.ConsumePurchaseListener;
import com.drarania.purchase.listener.ProductDetailsListener;
import com.drarania.purchase.listener.PurchaseDetailsListener;
import com.drarania.purchase.listener.proxy.AcknowledgePurchaseResponseListenerProxy;
import com.drarania.purchase.listener.proxy.BillingClientStateListenerProxy;
import com.drarania.purchase.listener.proxy.ConsumeResponseListenerProxy;
import com.drarania.purchase.listener.proxy.ProductDetailsResponseListenerProxy;
import com.drarania.purchase.listener.proxy.PurchasesResponseListenerProxy;
import com.drarania.purchase.listener.proxy.PurchasesUpdatedListenerProxy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class Client implements BillingClientStateListener, PurchasesUpdatedListener {

    private static final String TAG = "Purchase_Client";

    // google client
    private final BillingClient billingClient;

    /**
     * Message code for delayed reconnects; retryConnection clears any queued one before sending,
     * so at most one is ever queued.
     */
    private static final int CONNECTION = 1;

    // 连接回调
    private ConnectedCallback connectedCallback;

    // 主线程handler 用于延时重连
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread and registers this object itself as the state listener, so each
        // reconnect result comes back through onBillingSetupFinished.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CONNECTION) {
                // 重新尝试连接
                billingClient.startConnection(Client.this);
            }
        }
    };

    // 连接结果
    private int billingConnectionCode = -1000;

    /**
     * True only after a setup reported OK; both the initial -1000 and the -999 set on disconnect
     * read as not connected.
     */
    boolean isConnectionSuccess() {
        return billingConnectionCode == BillingResponseCode.OK;
    }

    /**
     * Only counts disconnects for the log line and is reset to 0 by every setup result; it does
     * not limit how many retries happen.
     */
    private int retryCount = 0;

    // 等待购买结果的商品和回调
    private final Stack<InnerBuyParams> mBuyParamsStack;

    // 正在acknowledge的token
    private final Set<String> acknowledgePurchaseTokenSet;

    /**
     * Starts at 0, so the first OK setup always passes the 10-second check and triggers onSuccess.
     */
    private long lastConnectionTime;

    /**
     * The connection attempt starts here, so isConnectionSuccess stays false until a setup result
     * reports OK. The callback must be non-null because every connection result calls it without a
     * check.
     */
    public Client(Context context, ConnectedCallback callback) {
        connectedCallback = callback;
        mBuyParamsStack = new Stack<>();
        acknowledgePurchaseTokenSet = new HashSet<>();
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener(new PurchasesUpdatedListenerProxy(this)).build();
        billingClient.startConnection(new BillingClientStateListenerProxy(this));
    }

    /**
     * A successful setup is reported at most once per 10 seconds. For example, OK at t=0s and
     * again at t=8s gives a single onSuccess, although billingConnectionCode is updated both
     * times. A failed setup always calls onFail.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        retryCount = 0;
        PurchaseLogUtil.log(TAG, "connect to google play success onBillingSetupFinished:" + billingResult.getResponseCode());
        billingConnectionCode = billingResult.getResponseCode();
        if (billingConnectionCode == BillingResponseCode.OK) {
            // 通知其它组件start connection成功
            long current = System.currentTimeMillis();
            // 距上次回调超过10秒钟才再次回调
            if (current - lastConnectionTime > 10_000) {
                connectedCallback.onSuccess();
                lastConnectionTime = current;
            }
        } else {
            // 失败
            PurchaseError error = PurchaseError.get(billingConnectionCode);
            connectedCallback.onFail(error);
            // BILLING_UNAVAILABLE gets no retry. Every other failure code schedules a reconnect
            // after 120 s.
            if (billingConnectionCode != BillingResponseCode.BILLING_UNAVAILABLE) {
                // 开启重试机制为 2 分钟
                retryConnection(120 * 1000);
            }
        }
    }

    /**
     * onFail receives the code from before the disconnect, because -999 is assigned only after the
     * callback and the retry are issued.
     */
    @Override
    public void onBillingServiceDisconnected() {
        PurchaseLogUtil.log(TAG, "onBillingServiceDisconnected try retry :" + retryCount++);
        connectedCallback.onFail(PurchaseError.create(billingConnectionCode, "disconnected"));
        // 开启重试机制为 30 秒
        retryConnection();
        // 标记为已断开连接
        billingConnectionCode = -999;
    }

    private void retryConnection() {
        retryConnection(30 * 1000);
    }

    /**
     * Removing before sending means the newest delay wins. For example, a disconnect (30 s) that
     * arrives after a failed setup (120 s) moves the pending reconnect to 30 s.
     */
    private void retryConnection(int milliseconds) {
        handler.removeMessages(CONNECTION);
        handler.sendEmptyMessageDelayed(CONNECTION, milliseconds);
    }

    /**
     * The entry is pushed before launching so that onPurchasesUpdated can find it. If the launch
     * itself returns a non-OK code, the top entry is failed right away with that code.
     */
    void buy(Activity activity, ProductDetails productDetails, BillingFlowParams params, BuyCallback callback) {
        InnerBuyParams buyParams = new InnerBuyParams(productDetails, callback);
        mBuyParamsStack.push(buyParams);
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        PurchaseLogUtil.log(TAG, "send buy code:" + billingResult.getResponseCode() + "  " + billingResult.getDebugMessage());
        // 普通失败 立马回调错误信息
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            if (!mBuyParamsStack.isEmpty()) {
                callbackFail(billingResult.getResponseCode());
            }
        }
    }

    /**
     * Maps the response code through PurchaseError.get and fails the top entry; it does nothing
     * when nothing is pending.
     */
    private void callbackFail(int responseCode) {
        PurchaseError error = PurchaseError.get(responseCode);
        if (!mBuyParamsStack.isEmpty()) {
            InnerBuyParams params = mBuyParamsStack.pop();
            params.callbackFail(error);
        }
    }


    /**
     * The outcome reaches the listener only through ConsumeResponseListenerProxy; no connection
     * check is made first.
     */
    void consumeAsync(String purchaseToken, ConsumePurchaseListener listener) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListenerProxy(listener));
    }

    /**
     * Only the most recently pushed entry is examined. Results that arrive with nothing pending
     * are ignored.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        PurchaseLogUtil.log(TAG, "onPurchasesUpdated code: " + billingResult.getResponseCode() + "  " + billingResult.getDebugMessage()
                + "thread: " + Thread.currentThread().getName());
        // 没有等待中的购买 不处理
        if (mBuyParamsStack.isEmpty()) {
            return;
        }
        // 不成功 直接通知回调
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            // 订单状态出错 直接回调失败
            callbackFail(billingResult.getResponseCode());
            return;
        }
        // 成功且的确有购买商品的情况
        if (purchases != null && purchases.size() != 0) {
            // peek rather than pop, because handlePurchase pops the entry itself, for in-app items
            // only once the acknowledgement responds.
            ProductDetails innerProductDetails = mBuyParamsStack.peek().productDetails;
            // The first purchase whose product list contains the pending product id decides the
            // outcome; any later purchases in the list are not looked at.
            for (Purchase p : purchases) {
                // 找到本次消费待处理的订单
                if (p.getProducts().contains(innerProductDetails.getProductId())) {
                    // A pending purchase settles the entry with onPending, and the entry is
                    // removed, so a later completion of that purchase finds nothing waiting for it
                    // here.
                    if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // 订单处于等待付款状态 回调等待状态
                        mBuyParamsStack.pop().callbackPending(p);
                    } else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // 订单处于已经购买状态 根据商品类型处理
                        handlePurchase(p, innerProductDetails);
                    } else {
                        // 订单处于未指定的状态 回调错误
                        callbackFail(PurchaseError.PURCHASE_UNSPECIFIED_STATE.getCode());
                    }
                    // 交给buycallback来处理
                    return;
                }
            }
            // The result was OK with purchases, but none of them matched the pending product id.
            callbackFail(PurchaseError.PURCHASE_LIST_NOT_CONTAINS_PRODUCT.getCode());
        } else {
            // 未找到的情况 直接回调失败
            callbackFail(PurchaseError.PURCHASE_LIST_EMPTY.getCode());
        }
    }

    // 处理已经购买的商品
    private void handlePurchase(Purchase purchase, ProductDetails productDetails) {
        // For in-app products, success is reported only once the acknowledge request responds. The
        // response code is ignored, and the lambda pops whatever entry is on top at that moment.
        if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
            // 一次性商品 确认完成后再回调成功
            if (!purchase.isAcknowledged()) {
                AcknowledgeCallback acknowledgePurchaseResponseListener = result -> {
                    mBuyParamsStack.pop().callbackSuccess(purchase);
                };
                acknowledgePurchase(purchase.getPurchaseToken(), acknowledgePurchaseResponseListener);
            } else {
                mBuyParamsStack.pop().callbackSuccess(purchase);
            }

        } else {
            // 订阅型商品在这里确认 并立即回调成功
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken());
            }
            mBuyParamsStack.pop().callbackSuccess(purchase);

        }
    }

    /**
     * 查询订单列表
     */
    void queryPurchases(String productType, PurchaseDetailsListener listener) {
        // The result and its listener go through PurchasesResponseListenerProxy.
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        billingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListenerProxy(listener));
    }

    /**
     * 查询商品详情
     */
    void queryProductDetailsAsync(QueryProductDetailsParams queryProductDetailsParams, ProductDetailsListener listener) {
        // The product details and their listener go through ProductDetailsResponseListenerProxy.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListenerProxy(listener));
    }

    /**
     * Acknowledges without a result callback.
     */
    void acknowledgePurchase(@NonNull String purchaseToken) {
        // 确认这笔购买
        acknowledgePurchase(purchaseToken, null);
    }

    /**
     * A token already in flight is skipped, and in that case its callback is not invoked.
     */
    void acknowledgePurchase(@NonNull String purchaseToken, AcknowledgeCallback acknowledgeCallback) {
        // 确认这笔购买 同一个token正在确认时跳过
        if (acknowledgePurchaseTokenSet.contains(purchaseToken)) {
            PurchaseLogUtil.log(TAG, "this purchase is acknowledging, just skip");
            return;
        }
        // Added before the request so that a second call made while this one is in flight hits the
        // skip above.
        acknowledgePurchaseTokenSet.add(purchaseToken);
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListenerProxy(new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // Removed on any response, success or not, so the same token can be acknowledged
                // again later.
                acknowledgePurchaseTokenSet.remove(purchaseToken);
                PurchaseLogUtil.log(TAG, "onAcknowledgePurchaseResponse : " + purchaseToken);
                PurchaseLogUtil.log(TAG, "onAcknowledgePurchaseResponse code: " + billingResult.getResponseCode() + "  " + billingResult.getDebugMessage()
                        + " thread: " + Thread.currentThread().getName());
                if (acknowledgeCallback != null) {
                    acknowledgeCallback.onResult(billingResult);
                }

            }
        }));
    }

    /**
     * Returns "" for product types other than INAPP and SUBS. It also returns "" when an offer,
     * phase or list is missing, because the null or index exception is caught. Subscriptions use
     * the first offer's first pricing phase.
     */
    static String getPriceByProductDetails(ProductDetails productDetails) {
        String price = "";
        try {
            switch (productDetails.getProductType()) {
                case BillingClient.ProductType.INAPP:
                    price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    break;
                case BillingClient.ProductType.SUBS:
                    price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return price;
    }

    /**
     * Returns the price in micros, for example 1990000 for 1.99. It falls back to 0 under the same
     * conditions in which the formatted-price helper returns "".
     */
    static long getPriceAmountMicrosByProductDetails(ProductDetails productDetails) {
        long price = 0L;
        try {
            switch (productDetails.getProductType()) {
                case BillingClient.ProductType.INAPP:
                    price = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    break;
                case BillingClient.ProductType.SUBS:
                    price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return price;
    }

    /**
     * Returns "" when the type is neither INAPP nor SUBS, or when any part of the offer chain is
     * missing.
     */
    static String getPriceCurrencyCodeByProductDetails(ProductDetails productDetails) {
        String currencyCode = "";
        try {
            switch (productDetails.getProductType()) {
                case BillingClient.ProductType.INAPP:
                    currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    break;
                case BillingClient.ProductType.SUBS:
                    currencyCode = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return currencyCode;
    }

    // 上次购买的商品 用于接收返回的商品信息时使用
    private static final class InnerBuyParams {
        ProductDetails productDetails;
        BuyCallback buyCallback;

        /**
         * Holds a product together with its callback until one result settles it; a null callback
         * is allowed and is simply skipped.
         */
        public InnerBuyParams(ProductDetails productDetails, BuyCallback buyCallback) {
            this.productDetails = productDetails;
            this.buyCallback = buyCallback;
        }

        public void callbackSuccess(Purchase purchase) {
            if (buyCallback != null) {
                buyCallback.onSuccess(purchase);
            }
        }

        public void callbackPending(Purchase purchase) {
            if (buyCallback != null) {
                buyCallback.onPending(purchase);
            }
        }

        public void callbackFail(PurchaseError purchaseError) {
            if (buyCallback != null) {
                buyCallback.onFail(purchaseError);
            }
        }
    }


    /**
     * Receives the acknowledge response whatever its result code.
     */
    public interface AcknowledgeCallback {
        void onResult(BillingResult billingResult);
    }
}
