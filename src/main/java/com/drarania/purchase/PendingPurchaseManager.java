/*
 * Stores product id, currency and price micros as JSON in shared storage, keyed by purchase token,
 * for purchases that are added as pending. When a purchase with a stored token comes back, it
 * reports the purchase finished and sends a success event. It is a lazily created singleton, and
 * init must run first to set the storage, the finish callback and the combined list of in-app and
 * subscription ids. The no-argument dealPendingPurchases only starts in-app and subscription
 * purchase queries through PurchaseDispatcher with a null listener.
 */
package com.drarania.purchase;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drarania.purchase.event.EventBuilder;
import com.drarania.purchase.event.EventManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PendingPurchaseManager {

    private static final String TAG = "Purchase_PendingPurchaseManager";
    private static final String PENDING_PURCHASE_PRODUCT_ID = "product_id";
    private static final String PENDING_PURCHASE_PRODUCT_DISPLAY_CURRENCY = "display_currency";
    private static final String PENDING_PURCHASE_PRODUCT_DISPLAY_PRICE = "display_price";

    /**
     * The holder class is loaded on the first get(), and the JVM's class initialization creates
     * exactly one instance.
     */
    private static class Holder {
        private static final PendingPurchaseManager singleton = new PendingPurchaseManager();
    }

    public static PendingPurchaseManager get() {
        return Holder.singleton;
    }

    private List<String> mAllProductIdList;
    private PendingPurchaseFinishCallback mPendingPurchaseFinishCallback;
    private SharedProxy mSharedProxy;

    private PendingPurchaseManager() {

    }

    /**
     * Either id list may be null or empty; in-app ids come first, then subscription ids. Calling
     * init again replaces all state.
     */
    public void init(InitParameter parameter) {
        mPendingPurchaseFinishCallback = parameter.getPendingPurchaseFinishCallback();
        mSharedProxy = SharedProxy.getDefaultSharedProxy(parameter.getContext());
        mAllProductIdList = new ArrayList<>();
        List<String> inApp = parameter.getInAppProductList();
        if (inApp != null && !inApp.isEmpty()) {
            mAllProductIdList.addAll(inApp);
        }
        List<String> subs = parameter.getSubsProductList();
        if (subs != null && !subs.isEmpty()) {
            mAllProductIdList.addAll(subs);
        }
    }

    /**
     * mSharedProxy serves as the marker that init has run.
     */
    public void dealPendingPurchases() {
        if (mSharedProxy == null) {
            PurchaseLogUtil.log(TAG, "not init");
            return;
        }
        PurchaseDispatcher.get().queryPurchases(BillingClient.ProductType.INAPP, null);
        PurchaseDispatcher.get().queryPurchases(BillingClient.ProductType.SUBS, null);
    }


    /**
     * Requires init, because mSharedProxy is used without a check. Nothing happens for tokens
     * without a stored entry. If no configured id matches the purchase, the entry stays stored and
     * no callback or event is sent.
     */
    public void dealPendingPurchases(Purchase purchase) {
        String productDetailsMarkJsonString = mSharedProxy.getString(purchase.getPurchaseToken(), null);
        if (TextUtils.isEmpty(productDetailsMarkJsonString)) {
            return;
        }
        for (String productId : mAllProductIdList) {
            if (purchase.getProducts().contains(productId)) {
                if (mPendingPurchaseFinishCallback != null) {
                    mPendingPurchaseFinishCallback.onPendingPurchaseFinished(purchase, productId);
                }
                PurchaseLogUtil.log(TAG, "dealPendingPurchases success：" + purchase);
                removePendingPurchaseAndSendEvent(purchase, productDetailsMarkJsonString);
                break;
            }
        }
    }


    /**
     * The stored entry is removed before parsing, so malformed or incomplete JSON still clears it.
     * In that case the event is skipped.
     */
    private void removePendingPurchaseAndSendEvent(Purchase purchase, String productDetailsMarkJsonString) {
        mSharedProxy.remove(purchase.getPurchaseToken());
        try {
            JSONObject json = new JSONObject(productDetailsMarkJsonString);
            EventBuilder builder = new EventBuilder()
                    .setSkuId(json.getString(PENDING_PURCHASE_PRODUCT_ID));
            // Micros are converted to a float string, for example 1990000 / 1000000f gives "1.99".
            builder.setDisplayCurrency(json.getString(PENDING_PURCHASE_PRODUCT_DISPLAY_CURRENCY))
                    .setDisplayPrice((json.getLong(PENDING_PURCHASE_PRODUCT_DISPLAY_PRICE) / 1000000f) + "");

            builder.setSuccess(true)
                    .setPurchaseTime(purchase.getPurchaseTime())
                    .setOrderId(purchase.getOrderId())
                    .setToken(purchase.getPurchaseToken());

            EventManager.get().sendEvent(builder);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        PurchaseLogUtil.log(TAG, "removePendingPurchaseToken：" + purchase.getPurchaseToken());

    }

    /**
     * If a put fails, the partial JSON is still saved. An existing entry for the same token is
     * overwritten.
     */
    public void addPendingPurchase(Purchase purchase, ProductDetails productDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put(PENDING_PURCHASE_PRODUCT_ID, productDetails.getProductId());
            json.put(PENDING_PURCHASE_PRODUCT_DISPLAY_CURRENCY, Client.getPriceCurrencyCodeByProductDetails(productDetails));
            json.put(PENDING_PURCHASE_PRODUCT_DISPLAY_PRICE, Client.getPriceAmountMicrosByProductDetails(productDetails));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        mSharedProxy.setString(purchase.getPurchaseToken(), json.toString());
        PurchaseLogUtil.log(TAG, "addPendingPurchaseToken：" + purchase.getPurchaseToken());
        PurchaseLogUtil.log(TAG, "addPendingPurchase ProductDetails：" + json.toString());
    }
}
