/*
 * Describes billing failures as a code plus a short message, with a fixed set of shared instances
 * and a lookup from code to instance. The lookup table is filled in a static block placed after
 * the constants, so every constant exists before it is stored. get returns the shared instance for
 * a known code and a new one otherwise.
 */
package com.drarania.purchase;

import android.util.SparseArray;

/**
 * 错误原因分类
 */
public class PurchaseError {

    // 构造方法
    static PurchaseError create(int code, String msg) {
        // Package-private, so only this package builds instances; every constant below is made
        // through it.
        return new PurchaseError(code, msg);
    }

    // 没做重试，超时的情况
    public static final PurchaseError SERVICE_TIMEOUT = create(-3, "service_timeout");

    // 功能不支持
    public static final PurchaseError FEATURE_NOT_SUPPORTED = create(-2, "feature_not_supported");

    // 连接失败
    public static final PurchaseError SERVICE_DISCONNECTED = create(-1, "service_disconnected");

    // 取消了购买，及授权
    public static final PurchaseError USER_CANCELED = create(1, "user_canceled");

    // 服务器网络问题，网络连接断开，超时
    public static final PurchaseError SERVICE_UNAVAILABLE = create(2, "service_unavailable");

    // 地区不支持此品类
    public static final PurchaseError BILLING_UNAVAILABLE = create(3, "billing_unavailable");

    // 商品无货，谷歌下架了
    public static final PurchaseError ITEM_UNAVAILABLE = create(4, "item_unavailable");

    // 谷歌后台配置问题，以及app端传入的货币单位和谷歌后台不一致（多半是展示的两套价格不一致）
    public static final PurchaseError DEVELOPER_ERROR = create(5, "developer_error");

    // 模糊报错，一般不存在，是程序异常，应该捕获
    public static final PurchaseError ERROR = create(6, "error");

    // 请求购买已拥有的产品
    public static final PurchaseError ITEM_ALREADY_OWNED = create(7, "item_already_owned");

    // 请求消耗未拥有的产品
    public static final PurchaseError ITEM_NOT_OWNED = create(8, "item_not_owned");

    // 网络链接发生错误
    public static final PurchaseError NETWORK_ERROR = create(12, "network_error");

    // 查询购买信息为空
    public static final PurchaseError PURCHASE_LIST_EMPTY = create(100, "buy_result_purchase_list_empty");
    // 查询购买信息里缺少对应的productId
    public static final PurchaseError PURCHASE_LIST_NOT_CONTAINS_PRODUCT = create(200, "buy_result_purchase_list_not_contains_product");
    // 查询到商品状态未知
    public static final PurchaseError PURCHASE_UNSPECIFIED_STATE = create(300, "buy_result_purchase_list_unspecified_state");

    // 通过错误码获取错误类型
    private static final SparseArray<PurchaseError> sErrorCodeSparseArray;
    static {
        // A new constant must also be registered here; otherwise get cannot find it and returns a
        // new "unknown" instance for its code.
        sErrorCodeSparseArray = new SparseArray<>();
        sErrorCodeSparseArray.put(SERVICE_TIMEOUT.getCode(), SERVICE_TIMEOUT);
        sErrorCodeSparseArray.put(FEATURE_NOT_SUPPORTED.getCode(), FEATURE_NOT_SUPPORTED);
        sErrorCodeSparseArray.put(SERVICE_DISCONNECTED.getCode(), SERVICE_DISCONNECTED);
        sErrorCodeSparseArray.put(USER_CANCELED.getCode(), USER_CANCELED);
        sErrorCodeSparseArray.put(SERVICE_UNAVAILABLE.getCode(), SERVICE_UNAVAILABLE);
        sErrorCodeSparseArray.put(BILLING_UNAVAILABLE.getCode(), BILLING_UNAVAILABLE);
        sErrorCodeSparseArray.put(ITEM_UNAVAILABLE.getCode(), ITEM_UNAVAILABLE);
        sErrorCodeSparseArray.put(DEVELOPER_ERROR.getCode(), DEVELOPER_ERROR);
        sErrorCodeSparseArray.put(ERROR.getCode(), ERROR);
        sErrorCodeSparseArray.put(ITEM_ALREADY_OWNED.getCode(), ITEM_ALREADY_OWNED);
        sErrorCodeSparseArray.put(ITEM_NOT_OWNED.getCode(), ITEM_NOT_OWNED);
        sErrorCodeSparseArray.put(NETWORK_ERROR.getCode(), NETWORK_ERROR);
        sErrorCodeSparseArray.put(PURCHASE_LIST_EMPTY.getCode(), PURCHASE_LIST_EMPTY);
        sErrorCodeSparseArray.put(PURCHASE_LIST_NOT_CONTAINS_PRODUCT.getCode(), PURCHASE_LIST_NOT_CONTAINS_PRODUCT);
        sErrorCodeSparseArray.put(PURCHASE_UNSPECIFIED_STATE.getCode(), PURCHASE_UNSPECIFIED_STATE);
    }

    public static PurchaseError get(int code) {
        // SparseArray.get gives null for a missing key. For example, get(9) yields a new
        // PurchaseError with code 9 and msg "unknown". Such a result is a new object on every
        // call, so comparing it by reference with any constant is false; compare by getCode.
        PurchaseError result = sErrorCodeSparseArray.get(code);
        return result == null ? create(code, "unknown") : result;
    }

    private final int code;
    private final String msg;

    private PurchaseError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // For example, SERVICE_UNAVAILABLE prints as PurchaseError{code=2,
        // msg='service_unavailable'}.
        return "PurchaseError{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
