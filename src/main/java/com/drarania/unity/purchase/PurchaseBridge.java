/*
 * Connects Unity scripts to the billing wrapper: each public static method hops onto the
 * activity's UI thread, drives PurchaseManager, and reports results back through UnitySendMessage
 * to a named GameObject. init is expected to run before the query methods, since they read the
 * handler name and product id lists it stores. After a successful connection it starts a chained
 * INAPP-then-SUBS details query, and the results are cached under two separate locks.
 * querySubSkuDetails and queryInAppSkuDetails turn those caches into JSON strings on demand. A
 * failed details query retries with exponential backoff through a main-looper handler and one
 * shared attempt counter.
 */
package com.drarania.unity.purchase;

import static com.unity3d.player.UnityPlayer.UnitySendMessage;
import static com.unity3d.player.UnityPlayer.currentActivity;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drarania.purchase.BuyCallback;
import com.drarania.purchase.ConnectedCallback;
import com.drarania.purchase.InitParameter;
import com.drarania.purchase.PendingPurchaseFinishCallback;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.PurchaseManager;
import com.drarania.purchase.listener.ConsumePurchaseListener;
import com.drarania.purchase.listener.ProductDetailsListener;
import com.drarania.purchase.listener.PurchaseDetailsListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseBridge {

    private static final String TAG = "PurchaseBridge";
    /**
     * Bound to the main looper, so delayed retries are posted to the main thread whichever thread
     * reported the failure.
     */
    private static final Handler sReLoadHandler = new Handler(Looper.getMainLooper());
    /**
     * The id lists are fixed-size views over the arrays Unity passed to init, and each details
     * query reuses the matching one.
     */
    private static List<String> sInAppProductIdList;
    private static List<String> sSubProductIdList;
    /**
     * Null until the first successful query of that type; the query*SkuDetails methods report that
     * state by returning null instead of an array.
     */
    private static List<ProductDetails> sInAppProductDetailsList;
    private static List<ProductDetails> sSubProductDetailsList;
    /**
     * Each lock guards one details list so a reader iterating it cannot see it replaced by a
     * callback halfway through.
     */
    private static final Object sInAppSkuLock = new Object();
    private static final Object sSubSkuLock = new Object();
    private static String sMainMessageHandler;
    /**
     * Goes up by one for each failed details query, and the backoff delay stops growing once it
     * reaches 8.
     */
    private static int sRetryAttempt;

    /**
     * 初始化计费
     *
     * @param isDebug            强制开启日志
     * @param productionId       产品唯一标识
     * @param mainMessageHandler 回调使用的main gameobject的名称
     * @param inAppProductIds    内购SKU列表
     * @param subsProductIds     订阅SKU列表
     */
    public static void init(boolean isDebug,
                            String productionId,
                            String mainMessageHandler,
                            String[] inAppProductIds,
                            String[] subsProductIds) {
        // All setup happens on the UI thread; a null id array makes Arrays.asList throw before
        // PurchaseManager is configured.
        runOnUiThread(() -> {
            sInAppProductIdList = Arrays.asList(inAppProductIds);
            sSubProductIdList = Arrays.asList(subsProductIds);
            sMainMessageHandler = mainMessageHandler;

            PurchaseManager.init(new InitParameter.Builder(currentActivity)
                    .setProductionId(productionId)
                    .setShowLog(isDebug) // 辅助设置: 是否开启msg日志输出
                    .setInAppProductList(sInAppProductIdList)
                    .setSubsProductList(sSubProductIdList)
                    .setPendingPurchaseFinishCallback(new PendingPurchaseFinishCallback() {
                        // Fires when a purchase that earlier came back as pending later completes;
                        // only the purchase JSON reaches Unity, not productId.
                        @Override
                        public void onPendingPurchaseFinished(Purchase purchase, String productId) {
                            // Only the purchase JSON is forwarded. productId is not sent to Unity.
                            UnitySendMessage(sMainMessageHandler, "OnPendingPurchaseFinished", purchase.getOriginalJson());
                        }
                    })
                    .setConnectedCallback(new ConnectedCallback() {
                        // Unity should wait for OnSkuDetailsUpdate, not this message, before
                        // reading product details, because the details query only starts here and
                        // reports later.
                        @Override
                        public void onSuccess() {
                            PurchaseLogUtil.log(TAG, "init onSuccess");
                            // 初始化成功，查询SKU详情
                            QueryProductDetails();
                            // 初始化成功回调
                            UnitySendMessage(sMainMessageHandler, "OnInitSucceed", "");
                        }

                        @Override
                        public void onFail(PurchaseError error) {
                            // Only the numeric error code crosses to Unity, as a decimal string;
                            // the message text is only logged.
                            PurchaseLogUtil.log(TAG, "init onFailed: " + error.getMsg());
                            // 初始化失败回调
                            UnitySendMessage(sMainMessageHandler, "OnInitFailed", String.valueOf(error.getCode()));
                        }
                    }).build()
            );
        });
    }

    /**
     * The SUBS query starts only after INAPP succeeds, so OnSkuDetailsUpdate is sent only when
     * both succeed in the same pass. A failure at either step schedules a full restart from the
     * INAPP query.
     */
    private static void QueryProductDetails(){
        runOnUiThread(() -> {
            PurchaseLogUtil.log(TAG, "QueryProductDetails INAPP");
            PurchaseManager.queryProductDetails(BillingClient.ProductType.INAPP, sInAppProductIdList, new ProductDetailsListener() {
                @Override
                public void onSuccess(List<ProductDetails> list) {
                    PurchaseLogUtil.log(TAG, "QueryProductDetails INAPP onSuccess："+list);
                    synchronized (sInAppSkuLock) {
                        // The whole list is replaced rather than merged, so products missing from
                        // this response disappear from the cache.
                        sInAppProductDetailsList = list;
                    }
                    PurchaseLogUtil.log(TAG, "QueryProductDetails SUBS");
                    PurchaseManager.queryProductDetails(BillingClient.ProductType.SUBS, sSubProductIdList, new ProductDetailsListener() {
                        @Override
                        public void onSuccess(List<ProductDetails> list) {
                            PurchaseLogUtil.log(TAG, "QueryProductDetails SUBS onSuccess："+list);
                            synchronized (sSubSkuLock) {
                                sSubProductDetailsList = list;
                            }
                            // sku信息更新完成
                            UnitySendMessage(sMainMessageHandler, "OnSkuDetailsUpdate", "");
                        }

                        @Override
                        public void onFail(PurchaseError error) {
                            PurchaseLogUtil.log(TAG, "QueryProductDetails SUBS onFail："+error);
                            // A retry repeats the INAPP query too, even though it already
                            // succeeded in this pass.
                            reQueryProductDetails();
                        }
                    });
                }

                @Override
                public void onFail(PurchaseError error) {
                    PurchaseLogUtil.log(TAG, "QueryProductDetails INAPP onFail："+error);
                    reQueryProductDetails();
                }
            });
        });

    }

    private static void reQueryProductDetails() {
        //exponential backoff algorithm
        sRetryAttempt++;
        // 2 raised to the attempt count, in seconds: attempt 1 waits 2 s, attempt 3 waits 8 s, and
        // attempt 8 or later waits 256 s. Math.pow returns a double, which is truncated to whole
        // seconds before the conversion to milliseconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(8, sRetryAttempt)));
        sReLoadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QueryProductDetails();
            }
        }, delayMillis);

    }

    /**
     * callback names the GameObject for this purchase only, separate from the main handler set in
     * init. A non-empty oldProductId makes it look up the owned subscription and pass that
     * purchase's token, so the buy can replace it. If nothing matches or the lookup fails, the buy
     * still goes ahead without a token.
     */
    public static void purchase(String oldProductId, String skuId, String callback){
        runOnUiThread(() -> {
            PurchaseDispatcher.BuyParams params = new PurchaseDispatcher.BuyParams(currentActivity, skuId).setBuyCallback(new BuyCallback() {
                @Override
                public void onSuccess(Purchase purchase) {
                    PurchaseLogUtil.log(TAG, "buy onSuccess: " + purchase.toString());
                    UnitySendMessage(callback, "OnSuccess", purchase.getOriginalJson());
                }

                @Override
                public void onPending(Purchase purchase) {
                    PurchaseLogUtil.log(TAG, "buy onPending: " + purchase.toString());
                    UnitySendMessage(callback, "OnPending", purchase.getOriginalJson());
                }

                @Override
                public void onFail(PurchaseError error) {
                    PurchaseLogUtil.log(TAG, "buy onFail: " + error);
                    UnitySendMessage(callback, "OnFail", String.valueOf(error.getCode()));
                }
            });

            // TextUtils.isEmpty treats both null and "" as empty, so either one skips the
            // subscription lookup.
            if (TextUtils.isEmpty(oldProductId)) {
                PurchaseLogUtil.log(TAG, "buy start with no oldSkuId");
                PurchaseManager.buy(params);
            } else {
                PurchaseManager.queryPurchases(BillingClient.ProductType.SUBS, new PurchaseDetailsListener() {
                    @Override
                    public void onSuccess(List<Purchase> purchaseList) {
                        for (Purchase purchase : purchaseList) {
                            // The first owned subscription whose product list contains the old id
                            // supplies the token; any later matches are ignored.
                            if (purchase.getProducts().contains(oldProductId)) {
                                PurchaseLogUtil.log(TAG, "buy start query old purchase success，oldProductId："+oldProductId+" oldPurchaseToken: "+purchase.getPurchaseToken());
                                params.setOldProductPurchaseToken(purchase.getPurchaseToken());
                                break;
                            }
                        }
                        // Runs whether or not a match was found.
                        PurchaseManager.buy(params);
                    }

                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, "buy start query old purchase fail");
                        PurchaseManager.buy(params);
                    }
                });
            }
        });
    }

    /**
     * Passes "" so the old-subscription lookup is skipped.
     */
    public static void purchase(String skuId, String callback) {
        purchase("", skuId, callback);
    }

    /**
     * Returns null before the first successful SUBS query, but an empty array when the query
     * succeeded with no products.
     */
    public static String[] querySubSkuDetails() {
        synchronized (sSubSkuLock) {
            if (sSubProductDetailsList == null) {
                return null;
            }
            String[] subsSkuDetailsJsonArray = new String[sSubProductDetailsList.size()];

            for (int i = 0; i < sSubProductDetailsList.size(); i++) {
                ProductDetails productDetails = sSubProductDetailsList.get(i);
                subsSkuDetailsJsonArray[i] = getProductDetailsJson(productDetails);
            }
            return subsSkuDetailsJsonArray;
        }
    }

    /**
     * Same contract as querySubSkuDetails, for one-time products under their own lock.
     */
    public static String[] queryInAppSkuDetails() {
        synchronized (sInAppSkuLock) {
            if (sInAppProductDetailsList == null) {
                return null;
            }

            String[] inAppSkuDetailsJsonArray = new String[sInAppProductDetailsList.size()];

            for (int i = 0; i < sInAppProductDetailsList.size(); i++) {
                ProductDetails productDetails = sInAppProductDetailsList.get(i);
                inAppSkuDetailsJsonArray[i] = getProductDetailsJson(productDetails);
            }
            return inAppSkuDetailsJsonArray;
        }
    }

    /**
     * Builds one flat JSON object per product. Any exception, such as missing offer details, is
     * caught and printed, and the keys already added are still returned. A product type other than
     * INAPP or SUBS gets only the four common fields.
     */
    static String getProductDetailsJson(ProductDetails productDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productDetails.getProductId());
            json.put("type", productDetails.getProductType());
            json.put("title", productDetails.getTitle());
            json.put("description", productDetails.getDescription());
            switch (productDetails.getProductType()) {
                // 一次性产品
                case BillingClient.ProductType.INAPP:
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                    json.put("price", offerDetails.getFormattedPrice());
                    // Micros are millionths of the currency unit, so 1990000 means 1.99.
                    json.put("price_amount_micros", offerDetails.getPriceAmountMicros());
                    json.put("price_currency_code", offerDetails.getPriceCurrencyCode());
                    break;
                // 订阅类产品
                case BillingClient.ProductType.SUBS:
                    // Only the first offer and its first pricing phase are read, so the price
                    // reported is whichever phase the library lists first for that offer.
                    List<ProductDetails.PricingPhase> pricingPhases = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                    ProductDetails.PricingPhase pricingPhase0 = pricingPhases.get(0);
                    json.put("price", pricingPhase0.getFormattedPrice());
                    json.put("price_amount_micros", pricingPhase0.getPriceAmountMicros());
                    json.put("price_currency_code", pricingPhase0.getPriceCurrencyCode());
                    // The billing period string is passed on as the library returns it, without
                    // parsing.
                    json.put("subscriptionPeriod", pricingPhase0.getBillingPeriod());
                    break;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * productType must equal BillingClient.ProductType.INAPP or SUBS. Any other value still runs
     * the query, but neither success nor failure sends a message to Unity.
     */
    public static void queryPurchase(String productType){
        runOnUiThread(() -> PurchaseManager.queryPurchases(productType, new PurchaseDetailsListener() {
            @Override
            public void onSuccess(List<Purchase> purchaseList) {
                switch (productType) {
                    // 一次性产品
                    case BillingClient.ProductType.INAPP:
                        UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseInApp", getPurchaseJson(purchaseList));
                        break;
                    // 订阅类产品
                    case BillingClient.ProductType.SUBS:
                        UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseSubs", getPurchaseJson(purchaseList));
                        break;
                }
            }

            @Override
            public void onFail(PurchaseError purchaseError) {
                switch (productType) {
                    // 一次性产品
                    case BillingClient.ProductType.INAPP:
                        UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseInAppFailed", String.valueOf(purchaseError.getCode()));
                        break;
                    // 订阅类产品
                    case BillingClient.ProductType.SUBS:
                        UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseSubsFailed", String.valueOf(purchaseError.getCode()));
                        break;
                }
            }
        }));
    }

    /**
     * Each element is the purchase's original JSON with a "signature" key added. If one entry
     * fails to parse, the loop stops, and the entries added before it are still returned.
     */
    static String getPurchaseJson(List<Purchase> purchaseList) {
        JSONArray purchasesJson = new JSONArray();
        try {
            for (Purchase purchase : purchaseList) {
                JSONObject purchasesJsonObject = new JSONObject(purchase.getOriginalJson());
                purchasesJsonObject.put("signature", purchase.getSignature());
                purchasesJson.put(purchasesJsonObject);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return purchasesJson.toString();
    }

    /**
     * Both queries pass a null listener, so this method sends nothing back to Unity itself.
     */
    public static void restore() {
        runOnUiThread(() -> {
            PurchaseManager.queryPurchases(BillingClient.ProductType.SUBS, null);
            PurchaseManager.queryPurchases(BillingClient.ProductType.INAPP, null);
        });
    }

    /**
     * The consume result is only logged; Unity is not told whether it succeeded.
     */
    public static void consumePurchase(String purchaseToken) {
        runOnUiThread(() -> {
            PurchaseLogUtil.log(TAG, "startConsumePurchase: " + purchaseToken);
            PurchaseManager.consumeAsync(purchaseToken, new ConsumePurchaseListener() {
                @Override
                public void onSuccess(String purchaseToken) {
                    PurchaseLogUtil.log(TAG, "consumePurchaseSucceed: " + purchaseToken);
                }

                @Override
                public void onFail(PurchaseError error) {
                    PurchaseLogUtil.log(TAG, "consumePurchaseFailed: " + error);
                }
            });
        });
    }

    /**
     * Forwarded to PurchaseManager on the UI thread, like every other call here.
     */
    public static void setLearningsId(String learningsId) {
        runOnUiThread(() -> {
            PurchaseManager.setLearningsId(learningsId);
        });
    }

    /**
     * Every entry point goes through UnityPlayer's static currentActivity, so it must be set
     * before any bridge method is called.
     */
    private static void runOnUiThread(Runnable runnable) {
        currentActivity.runOnUiThread(runnable);
    }
}
