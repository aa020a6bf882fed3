/*
 * Gathers the fields of one purchase result through chained setters, each returning the same
 * builder, and build() turns them into an EventEntity with a new random UUID as its id and a JSON
 * string of the fields. The production id is static, so one call to setProductionId applies to
 * every builder and every later build. Until it is set, JSONObject.put with a null value leaves
 * the production_id key out.
 */
package com.drarania.purchase.event;

import android.text.TextUtils;

import com.drarania.purchase.event.db.EventEntity;

import java.util.UUID;

import org.json.JSONObject;

public class EventBuilder {

    private String orderId;

    private String token;

    private String skuId;

    private long purchaseTime;

    private String displayCurrency;

    private String displayPrice;

    private boolean isSuccess;

    private String reason;

    public EventBuilder setSkuId(String skuId) {
        this.skuId = skuId;
        return this;
    }

    public EventBuilder setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public EventBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public EventBuilder setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
        return this;
    }

    public EventBuilder setDisplayCurrency(String displayCurrency) {
        this.displayCurrency = displayCurrency;
        return this;
    }

    public EventBuilder setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
        return this;
    }

    public EventBuilder setSuccess(boolean success) {
        isSuccess = success;
        return this;
    }

    public EventBuilder setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Each call makes a fresh entity with its own UUID, so building twice from one builder gives
     * two events with the same JSON but different ids.
     */
    public EventEntity build() {
        EventEntity entity = new EventEntity();
        entity.setEventId(UUID.randomUUID().toString());
        entity.setEventJson(getEventJson());
        return entity;
    }

    /**
     * String fields that are null or empty are left out, so setSkuId("a") with setOrderId("")
     * yields sku_id but no order_id. purchase_time and status are always written, as 0 and failed
     * when never set.
     */
    private String getEventJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("platform", "android");
            object.put("is_free_trail", false);
            object.put("production_id", sProductionId);
            if (!TextUtils.isEmpty(skuId)) {
                object.put("sku_id", skuId);
            }
            if (!TextUtils.isEmpty(orderId)) {
                object.put("order_id", orderId);
            }
            if (!TextUtils.isEmpty(token)) {
                object.put("token", token);
            }
            object.put("purchase_time", purchaseTime);
            if (!TextUtils.isEmpty(displayCurrency)) {
                object.put("display_currency", displayCurrency);
            }
            if (!TextUtils.isEmpty(displayPrice)) {
                object.put("display_price", displayPrice);
            }
            object.put("status", isSuccess ? "success" : "failed");
            if (!TextUtils.isEmpty(reason)) {
                object.put("reason", reason);
            }
        } catch (Throwable e) {
            // A failing put is only logged, and the fields added before it are still serialized
            // and returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    private static String sProductionId;

    public static void setProductionId(String productionId) {
        sProductionId = productionId;
    }

}
