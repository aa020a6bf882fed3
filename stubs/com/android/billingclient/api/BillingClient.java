// Stand-in for Google Play Billing's BillingClient (the Play Store is not available here).
// It answers unpaid: the connection succeeds, a purchases query answers OK with no purchases,
// product details cover only the products a test registered, and launchBillingFlow answers
// USER_CANCELED. Products and purchases exist only after a test's own call to the test-only static
// methods at the bottom; they take objects that no script step can build. Every callback is posted
// to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases, where Play Billing's build
         * throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The account's store: products by id, owned purchases by token, and buys a test has answered. */
    private static final Map<String, ProductDetails> sProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final Map<String, Purchase> sBuyAnswers = new HashMap<>();
    private static final List<BillingClient> sConnected = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(BillingClientStateListener listener) {
        synchronized (BillingClient.class) {
            stateListener = listener;
            if (!sConnected.contains(this)) {
                sConnected.add(this);
            }
        }
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /**
     * A cancel comes back only as this return value, with no onPurchasesUpdated call. In Play
     * Billing, launchBillingFlow returns OK once the flow starts, and the cancel arrives through
     * onPurchasesUpdated. Only the first product in the params is read, and the activity is
     * ignored.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = sBuyAnswers.remove(details.getProductId());
            if (purchase == null) {
                return result(BillingResponseCode.USER_CANCELED, "the user left the purchase screen");
            }
            if (params.subscriptionUpdateParams != null) {
                sOwned.remove(params.subscriptionUpdateParams.oldPurchaseToken);
            }
            sOwned.put(purchase.getPurchaseToken(), purchase);
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned;
        synchronized (BillingClient.class) {
            owned = sOwned.remove(params.purchaseToken) != null;
        }
        BillingResult result = owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        handler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owned;
        synchronized (BillingClient.class) {
            Purchase purchase = sOwned.get(params.purchaseToken);
            owned = purchase != null;
            if (owned) {
                sOwned.put(params.purchaseToken, purchase.acknowledged());
            }
        }
        BillingResult result = owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned.values()) {
                // A purchase whose product was never registered with addProduct is left out,
                // unlike Play Billing, whose purchase query does not depend on product details.
                ProductDetails details = sProducts.get(purchase.getProducts().get(0));
                if (details != null && details.getProductType().equals(params.productType)) {
                    purchases.add(purchase);
                }
            }
        }
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = sProducts.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    list.add(details);
                }
            }
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    // ---- Test-only: only a test's own call sets products and purchases. ----

    /** Registers a product in the store. */
    public static synchronized void addProduct(ProductDetails details) {
        sProducts.put(details.getProductId(), details);
    }

    /** Puts a purchase in the account, replacing the one with the same token (e.g. pending → purchased). */
    public static synchronized void addPurchase(Purchase purchase) {
        sOwned.put(purchase.getPurchaseToken(), purchase);
    }

    /** The next billing flow for this purchase's product ends with the purchase instead of a cancel. */
    public static synchronized void answerNextBuy(Purchase purchase) {
        sBuyAnswers.put(purchase.getProducts().get(0), purchase);
    }

    /** The owned purchase with this token, or null. */
    public static synchronized Purchase ownedPurchase(String purchaseToken) {
        return sOwned.get(purchaseToken);
    }

    /** The billing service drops every connected client. */
    public static void disconnect() {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            clients = new ArrayList<>(sConnected);
            sConnected.clear();
        }
        for (BillingClient client : clients) {
            BillingClientStateListener listener = client.stateListener;
            client.handler.post(listener::onBillingServiceDisconnected);
        }
    }

    /** Empties the store. */
    public static synchronized void reset() {
        sProducts.clear();
        sOwned.clear();
        sBuyAnswers.clear();
        sConnected.clear();
    }
}
