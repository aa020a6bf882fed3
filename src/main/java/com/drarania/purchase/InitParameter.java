/*
 * Holds the purchase library's settings, assembled with the nested Builder and read back through
 * getters. EventManager.init takes its context and production id. The private constructor copies
 * the builder's fields once, so later builder calls do not change a built parameter. The product
 * lists are the same list objects the caller passed in, not copies.
 */
package com.drarania.purchase;

import android.content.Context;

import java.util.List;

/**
 * 初始化参数，由 {@link Builder} 创建
 */
public class InitParameter {

    /**
     * Any context will do. EventManager.init calls getApplicationContext() on it.
     */
    private final Context context;
    private final String productionId;
    private final boolean showLog;
    /**
     * Both product lists stay null when never set, and no default list is supplied.
     */
    private final List<String> inAppProductList;
    private final List<String> subsProductList;
    private final PendingPurchaseFinishCallback pendingPurchaseFinishCallback;
    private final ConnectedCallback connectedCallback;

    private InitParameter(Builder builder) {
        context = builder.context;
        productionId = builder.productionId;
        showLog = builder.showLog;
        inAppProductList = builder.inAppProductList;
        subsProductList = builder.subsProductList;
        pendingPurchaseFinishCallback = builder.pendingPurchaseFinishCallback;
        connectedCallback = builder.connectedCallback;
    }

    public Context getContext() {
        return context;
    }

    public String getProductionId() {
        return productionId;
    }

    public boolean isShowLog() {
        return showLog;
    }

    public List<String> getInAppProductList() {
        return inAppProductList;
    }

    public List<String> getSubsProductList() {
        return subsProductList;
    }

    public PendingPurchaseFinishCallback getPendingPurchaseFinishCallback() {
        return pendingPurchaseFinishCallback;
    }

    public ConnectedCallback getConnectedCallback() {
        return connectedCallback;
    }

    public static class Builder {

        private final Context context;
        private String productionId;
        private boolean showLog;
        private List<String> inAppProductList;
        private List<String> subsProductList;
        private PendingPurchaseFinishCallback pendingPurchaseFinishCallback;
        private ConnectedCallback connectedCallback;

        /**
         * The context is the only value the constructor demands. Every other setting stays null,
         * or false for showLog, until set.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setProductionId(String productionId) {
            this.productionId = productionId;
            return this;
        }

        public Builder setShowLog(boolean showLog) {
            this.showLog = showLog;
            return this;
        }

        public Builder setInAppProductList(List<String> inAppProductList) {
            this.inAppProductList = inAppProductList;
            return this;
        }

        public Builder setSubsProductList(List<String> subsProductList) {
            this.subsProductList = subsProductList;
            return this;
        }

        public Builder setPendingPurchaseFinishCallback(PendingPurchaseFinishCallback callback) {
            this.pendingPurchaseFinishCallback = callback;
            return this;
        }

        public Builder setConnectedCallback(ConnectedCallback callback) {
            this.connectedCallback = callback;
            return this;
        }

        /**
         * build runs no checks. Each call makes a new InitParameter from the builder's current
         * values, so one builder can produce several.
         */
        public InitParameter build() {
            return new InitParameter(this);
        }
    }
}
