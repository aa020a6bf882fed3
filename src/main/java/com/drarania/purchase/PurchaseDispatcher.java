/*
 * Coordinates billing work through one lazily created instance that owns a Client connection and a
 * product-details cache keyed by product id. init sets up the event and pending-purchase managers,
 * then builds the Client. On the first successful connection, the cache is filled for the
 * configured in-app and subscription ids and pending purchases are processed. queryProductDetails
 * fills the cache and buy reads only from it, so a product must be queried before it can be
 * bought. queryPurchases, consumeAsync and uncached product queries report SERVICE_UNAVAILABLE
 * when init has not run or the Client is not connected, and do not call the Client.
 */
package com.drarania.purchase;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.drarania.purchase.event.EventBuilder;
import com.drarania.purchase.event.EventManager;
import com.drarania.purchase.listener.ConsumePurchaseListener;
import com.drarania.purchase.listener.ProductDetailsListener;
import com.drarania.purchase.listener.PurchaseDetailsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务类，初始化，调度各模块
 */
public class PurchaseDispatcher {

    private static final String TAG = "Purchase_PurchaseDispatcher";

    /**
     * 业务侧请求购买参数
     */
    public static class BuyParams {

        /**
         * The activity the billing flow is launched from; productId must match a key already in
         * the details cache, or buy fails at once.
         */
        private final Activity activity;
        // 商品id
        private final String productId;
        // 如果是订阅升级降级场景，需要传入之前的购买凭据
        private String oldProductPurchaseToken;
        // 购买结果回调
        private BuyCallback buyCallback;

        public BuyParams(Activity activity, String productId) {
            this.activity = activity;
            this.productId = productId;
        }

        /**
         * Subscription update params are attached only when this is non-empty; null or empty means
         * a plain purchase.
         */
        public BuyParams setOldProductPurchaseToken(String oldProductPurchaseToken) {
            this.oldProductPurchaseToken = oldProductPurchaseToken;
            return this;
        }

        /**
         * Optional: when left null, buy still runs and still sends its event, but the caller is
         * not notified.
         */
        public BuyParams setBuyCallback(BuyCallback buyCallback) {
            this.buyCallback = buyCallback;
            return this;
        }
    }

    // 保存商品信息，减少请求
    private final Map<String, ProductDetails> mProductDetailsHashMap = new HashMap<>();
    /**
     * Null until init runs, which isConnectionSuccess treats as not connected.
     */
    private Client mClient;

    /**
     * Private so the only instance is the one Holder creates.
     */
    private PurchaseDispatcher() {
    }

    /**
     * Returns the instance held by Holder, which is created the first time this is called.
     */
    public static PurchaseDispatcher get() {
        return Holder.singleton;
    }

    /**
     * 数据初始化
     */
    void init(InitParameter initParameter) {
        // The event and pending-purchase managers are initialised before the Client exists, so
        // both are ready when the connection callback calls dealPendingPurchases. Calling init
        // again replaces mClient with a new Client and fresh callback flags.
        PurchaseLogUtil.setShowLog(initParameter.isShowLog());
        // 初始化事件回调
        EventManager.get().init(initParameter);
        // 初始化待处理订单管理
        PendingPurchaseManager.get().init(initParameter);
        // 初始化 Client 类
        mClient = new Client(initParameter.getContext(), new ConnectedCallback() {

            // 是否已经回调
            boolean isCallbackSuccess;
            // These are separate once-only guards: a repeated success or a repeated failure is
            // ignored, but a failure after a success, or the reverse, is still delivered.
            boolean isCallbackFail;

            /**
             * 初始化成功
             */
            @Override
            public void onSuccess() {
                if (isCallbackSuccess) {
                    return;
                }
                // 处理商品信息
                innerUpdateProductDetails(initParameter.getInAppProductList(), initParameter.getSubsProductList());
                // 处理待处理订单
                PendingPurchaseManager.get().dealPendingPurchases();
                // 回调成功
                if (initParameter.getConnectedCallback() != null) {
                    initParameter.getConnectedCallback().onSuccess();
                }
                // The flag is set only after the cache refresh, the pending-purchase handling and
                // the caller's callback have all run.
                isCallbackSuccess = true;
            }

            /**
             * 初始化失败
             */
            @Override
            public void onFail(PurchaseError purchaseError) {
                if (isCallbackFail) {
                    return;
                }
                if (initParameter.getConnectedCallback() != null) {
                    initParameter.getConnectedCallback().onFail(purchaseError);
                }
                isCallbackFail = true;
            }
        });
    }

    /**
     * 初始化之后刷新商品信息
     */
    void innerUpdateProductDetails(List<String> inAppProductIdList, List<String> subsProductIdList) {
        PurchaseLogUtil.log(TAG, "innerUpdateProductDetails start");
        // Each call answers at once when its list is null or empty; the null listener means the
        // results only fill the cache.
        queryProductDetails(BillingClient.ProductType.INAPP, inAppProductIdList, null);
        queryProductDetails(BillingClient.ProductType.SUBS, subsProductIdList, null);
    }

    /**
     * client 属于外部交互接口，制作适当的免崩保护
     */
    void queryPurchases(String productType, final PurchaseDetailsListener purchaseDetailsListener) {
        // Checked first so a missing or dropped connection never reaches mClient; the listener
        // gets SERVICE_UNAVAILABLE instead.
        if (!isConnectionSuccess()) {
            PurchaseLogUtil.log(TAG, productType + " queryPurchases onFail：SERVICE_UNAVAILABLE");
            if (purchaseDetailsListener != null) {
                purchaseDetailsListener.onFail(PurchaseError.SERVICE_UNAVAILABLE);
            }
            return;
        }
        mClient.queryPurchases(productType, new PurchaseDetailsListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                PurchaseLogUtil.log(TAG, productType + " queryPurchases onSuccess：" + purchases);
                for (Purchase purchase : purchases) {
                    // Only PURCHASED entries are handed to PendingPurchaseManager and acknowledged
                    // when needed; the listener below still receives the full list, including
                    // entries in other states.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // 已购买的订单交给待处理订单管理，未确认的订单进行确认
                        PendingPurchaseManager.get().dealPendingPurchases(purchase);
                        if (!purchase.isAcknowledged()) {
                            mClient.acknowledgePurchase(purchase.getPurchaseToken());
                        }
                    }
                }
                if (purchaseDetailsListener != null) {
                    purchaseDetailsListener.onSuccess(purchases);
                }
            }

            @Override
            public void onFail(PurchaseError purchaseError) {
                PurchaseLogUtil.log(TAG, productType + " queryPurchases onFail：" + purchaseError);
                if (purchaseDetailsListener != null) {
                    purchaseDetailsListener.onFail(purchaseError);
                }
            }
        });
    }

    /**
     * 检查连接是否成功
     *
     * @return true 连接成功
     */
    boolean isConnectionSuccess() {
        // False both before init and while the Client reports no connection.
        return mClient != null && mClient.isConnectionSuccess();
    }

    /**
     * 进行购买流程
     */
    void buy(final BuyParams buyParams) {

        // 设置基础数据，用来打点
        final EventBuilder eventBuilder = new EventBuilder().setSkuId(buyParams.productId);

        // 获取商品信息
        final ProductDetails productDetails = mProductDetailsHashMap.get(buyParams.productId);
        // Only the cache is consulted, with no query fallback, so an id never returned by
        // queryProductDetails fails here with SERVICE_UNAVAILABLE, and a failure event is sent as
        // well.
        if (productDetails == null) {
            if (buyParams.buyCallback != null) {
                buyParams.buyCallback.onFail(PurchaseError.SERVICE_UNAVAILABLE);
            }
            eventBuilder.setSuccess(false).setReason(PurchaseError.SERVICE_UNAVAILABLE.getMsg());
            // 打点上报回调前置异常
            EventManager.get().sendEvent(eventBuilder);
            return;
        }

        // 设置购买币种和价格
        eventBuilder.setDisplayCurrency(Client.getPriceCurrencyCodeByProductDetails(productDetails))
                .setDisplayPrice((Client.getPriceAmountMicrosByProductDetails(productDetails) / 1000000F) + "");

        // 开始拼接购买参数
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // 如果是订阅商品，需要加 offerToken 凭证
        if (TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS)) {
            // Subscriptions need an offer token, and the first offer listed in the details is
            // always the one used.
            productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        productDetailsParamsList.add(productDetailsParamsBuilder.build());
        BillingFlowParams.Builder billingFlowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        // 订阅商品处理升级降级，使用立即生效模式
        if (!TextUtils.isEmpty(buyParams.oldProductPurchaseToken)) {
            BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateBuilder =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            subscriptionUpdateBuilder
                    .setSubscriptionReplacementMode(3)
                    .setOldPurchaseToken(buyParams.oldProductPurchaseToken);
            billingFlowBuilder.setSubscriptionUpdateParams(subscriptionUpdateBuilder.build());
        }

        // 发起购买流程跳转
        mClient.buy(buyParams.activity, productDetails, billingFlowBuilder.build(), new BuyCallback() {
            @Override
            public void onSuccess(Purchase purchase) {
                PurchaseLogUtil.log(TAG, "buy success：" + purchase);
                if (buyParams.buyCallback != null) {
                    buyParams.buyCallback.onSuccess(purchase);
                }
                eventBuilder.setSuccess(true)
                        .setPurchaseTime(purchase.getPurchaseTime())
                        .setOrderId(purchase.getOrderId())
                        .setToken(purchase.getPurchaseToken());
                EventManager.get().sendEvent(eventBuilder);
            }

            @Override
            public void onPending(Purchase purchase) {
                PurchaseLogUtil.log(TAG, "buy onPending：" + purchase);
                if (buyParams.buyCallback != null) {
                    buyParams.buyCallback.onPending(purchase);
                }
                // 等待订单处理
                PendingPurchaseManager.get().addPendingPurchase(purchase, productDetails);
                // 透出待处理订单
                eventBuilder.setSuccess(true)
                        .setPurchaseTime(purchase.getPurchaseTime())
                        .setOrderId(TextUtils.isEmpty(purchase.getOrderId()) ? "pending" : purchase.getOrderId())
                        .setToken(purchase.getPurchaseToken());
                EventManager.get().sendEvent(eventBuilder);
            }

            @Override
            public void onFail(PurchaseError purchaseError) {
                PurchaseLogUtil.log(TAG, "buy onFail：" + purchaseError);
                if (buyParams.buyCallback != null) {
                    buyParams.buyCallback.onFail(purchaseError);
                }
                eventBuilder.setSuccess(false).setReason(purchaseError.getMsg());
                EventManager.get().sendEvent(eventBuilder);
            }
        });
    }

    /**
     * 消耗订单
     *
     * @param purchaseToken 订单回调中拿到的 token
     */
    void consumeAsync(String purchaseToken, ConsumePurchaseListener consumePurchaseListener) {
        // Without a connection the listener gets SERVICE_UNAVAILABLE. Otherwise it is passed to
        // the Client unchanged, so its results come straight from there.
        if (!isConnectionSuccess()) {
            if (consumePurchaseListener != null) {
                consumePurchaseListener.onFail(PurchaseError.SERVICE_UNAVAILABLE);
            }
            return;
        }
        mClient.consumeAsync(purchaseToken, consumePurchaseListener);
    }

    /**
     * 查询商品信息
     *
     * @param productType           {@link BillingClient.ProductType}
     * @param productIdList         商品id列表
     * @param productDetailsListener 商品查询回调
     */
    void queryProductDetails(String productType, List<String> productIdList,
                             final ProductDetailsListener productDetailsListener) {
        // A null or empty id list is answered at once with an empty list, even without a
        // connection.
        List<ProductDetails> productDetailsList = new ArrayList<>();
        if (productIdList == null || productIdList.isEmpty()) {
            if (productDetailsListener != null) {
                productDetailsListener.onSuccess(productDetailsList);
            }
            PurchaseLogUtil.log(TAG, "queryProductDetails productIdList is empty");
            return;
        }
        // 从缓存中匹配已查询过的商品
        for (Map.Entry<String, ProductDetails> entry : mProductDetailsHashMap.entrySet()) {
            for (String productId : productIdList) {
                if (entry.getKey().equals(productId)) {
                    productDetailsList.add(entry.getValue());
                }
            }
        }
        // 如果商品信息已查询过，直接返回
        if (productDetailsList.size() == productIdList.size()) {
            PurchaseLogUtil.log(TAG, "queryProductDetails use memory cache：" + productIdList);
            if (productDetailsListener != null) {
                productDetailsListener.onSuccess(productDetailsList);
            }
            return;
        }
        // 没有链接成功，直接返回错误
        if (!isConnectionSuccess()) {
            if (productDetailsListener != null) {
                productDetailsListener.onFail(PurchaseError.SERVICE_UNAVAILABLE);
            }
            PurchaseLogUtil.log(TAG, "queryProductDetails SERVICE_UNAVAILABLE");
            return;
        }
        // Every id is sent with the single productType given, so in-app and subscription ids must
        // be queried in separate calls.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIdList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build()
            );
        }
        // 正式查询
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        mClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsListener() {
            @Override
            public void onSuccess(List<ProductDetails> productDetailsList) {
                PurchaseLogUtil.log(TAG, "queryProductDetails onSuccess：" + productDetailsList);
                // The results are stored before the caller's listener runs, so a purchase started
                // inside it finds them.
                for (ProductDetails productDetails : productDetailsList) {
                    mProductDetailsHashMap.put(productDetails.getProductId(), productDetails);
                }
                if (productDetailsListener != null) {
                    productDetailsListener.onSuccess(productDetailsList);
                }
            }

            @Override
            public void onFail(PurchaseError purchaseError) {
                // A failed query leaves the cache unchanged.
                PurchaseLogUtil.log(TAG, "queryProductDetails onFail：" + purchaseError);
                if (productDetailsListener != null) {
                    productDetailsListener.onFail(purchaseError);
                }
            }
        });
    }

    /**
     * The three price getters read only the cache, and each returns its own value for an unknown
     * id: an empty string here, 0 for micros and null for the currency.
     */
    String getPriceByProductId(String productId) {
        ProductDetails productDetails = mProductDetailsHashMap.get(productId);
        if (productDetails == null) {
            return "";
        }
        return Client.getPriceByProductDetails(productDetails);
    }

    public long getPriceAmountMicrosByProductId(String productId) {
        ProductDetails productDetails = mProductDetailsHashMap.get(productId);
        if (productDetails == null) {
            return 0;
        }
        return Client.getPriceAmountMicrosByProductDetails(productDetails);
    }

    public String getPriceCurrencyCodeByProductId(String productId) {
        ProductDetails productDetails = mProductDetailsHashMap.get(productId);
        if (productDetails == null) {
            return null;
        }
        return Client.getPriceCurrencyCodeByProductDetails(productDetails);
    }

    // 提供一份内部的商品信息给外部使用
    public Map<String, ProductDetails> getProductDetailsHashMap() {
        // The live cache map itself is returned, so changes made through it are seen by buy and by
        // later queries.
        return mProductDetailsHashMap;
    }

    public ProductDetails getProductDetailsByProductId(String productId){
        return mProductDetailsHashMap.get(productId);
    }

    /**
     * 持有类，实现线程安全的单例模式
     */
    private static class Holder {
        /**
         * Created when Holder is first loaded, which the JVM does once under its
         * class-initialisation lock.
         */
        private static final PurchaseDispatcher singleton = new PurchaseDispatcher();
    }
}
