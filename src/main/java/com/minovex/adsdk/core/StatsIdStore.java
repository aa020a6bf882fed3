/*
 * Process-wide singleton that holds the ids attached to stats: a session id created on first use,
 * request ids per placement and per ad unit, the last position and show id per placement, and the
 * last show time per ad unit. storeRequestId copies a placement's current request id onto an ad
 * unit. updateReqIdWhenShown replaces that placement id with a fresh UUID, so units stored after a
 * show get a new request id.
 */
package com.minovex.adsdk.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StatsIdStore {

    private String mSessionId;
    /**
     * Request ids keyed by placement id; replaced on each show.
     */
    private final Map<String, String> mRequestIdMap = new HashMap<>();
    /**
     * Request ids keyed by ad unit id, copied from the placement map or created on demand.
     */
    private final Map<String, String> mAdUnitRequestIdMap = new HashMap<>();
    private final Map<String, String> mPositionMap = new HashMap<>();
    private final Map<String, String> mShowIdMap = new HashMap<>();
    private final Map<String, Long> mShowTimestamp = new HashMap<>();

    private StatsIdStore() {

    }

    /**
     * Holder idiom: the instance is created when get() first loads this class.
     */
    private static class Holder {
        private static final StatsIdStore singleton = new StatsIdStore();
    }

    public static StatsIdStore get() {
        return Holder.singleton;
    }

    public String getSid() {
        // The session id is created on the first call and then reused; nothing here resets it.
        if (TextUtils.isEmpty(mSessionId)) {
            mSessionId = UUID.randomUUID().toString();
        }
        return mSessionId;
    }

    public String getRequestId(String adUnitId) {
        //requestId并不是新的请求才会产生变化，所以可能会有不存在的情况。
        if (!mAdUnitRequestIdMap.containsKey(adUnitId)) {
            // A unit without a stored id gets its own UUID, unrelated to the placement's id until
            // storeRequestId overwrites it.
            mAdUnitRequestIdMap.put(adUnitId, UUID.randomUUID().toString());
        }
        return mAdUnitRequestIdMap.get(adUnitId);
    }

    public void storeRequestId(AdUnit adUnit) {
        if (adUnit == null) {
            return;
        }
        final String placementId = adUnit.getPlacementId();
        // Creates the placement's request id if absent, so every unit stored for a placement
        // between two shows shares one id.
        final String rid = get().getRequestIdWithPid(placementId);
        updateRequestId(adUnit.getAdUnitId(), rid);
    }

    /**
     * 记录adunitId对应的requestId
     *
     * @param adunitId  adunitId
     * @param requestId requestId
     */
    private void updateRequestId(String adunitId, String requestId) {
        mAdUnitRequestIdMap.put(adunitId, requestId);
    }

    private String getRequestIdWithPid(String pid) {
        if (!mRequestIdMap.containsKey(pid)) {
            mRequestIdMap.put(pid, UUID.randomUUID().toString());
        }
        return mRequestIdMap.get(pid);
    }

    public void updateReqIdWhenShown(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return;
        }
        // Empty pids are ignored; otherwise the next storeRequestId for this placement picks up
        // the new id.
        mRequestIdMap.put(pid, UUID.randomUUID().toString());
    }

    /**
     * 存位置(position)，并以pid+position为key存showId
     *
     * @param pid      pid
     * @param position 广告位置
     * @param showId   showId
     */
    public void updatePositionAndShowId(String pid, String position, String showId) {
        mPositionMap.put(pid, position);
        // The key is pid followed by position, for example "p1" and "top" give "p1top", the same
        // key getShowId builds.
        final String pidAndPosition = pid + mPositionMap.get(pid);
        mShowIdMap.put(pidAndPosition, showId);
    }

    /**
     * 给position赋值用的
     *
     * @param placementId pid
     * @param position    广告位置
     */
    public void updatePosition(String placementId, String position) {
        mPositionMap.put(placementId, position);
    }

    public String getPosition(String placementId) {
        if (mPositionMap.containsKey(placementId)) {
            return mPositionMap.get(placementId);
        }
        // "void" is returned when no position was recorded.
        return "void";
    }

    public String getShowId(String pid, String position) {
        String key = pid + position;
        if (mShowIdMap.containsKey(key)) {
            return mShowIdMap.get(key);
        }
        return "void";
    }

    /**
     * 刷新显示时间戳
     */
    public void updateShowTimestamp(String adUnitId) {
        mShowTimestamp.put(adUnitId, System.currentTimeMillis());
    }

    /**
     * 获取上次刷新时间戳
     */
    public long getShowTimestamp(String adUnitId) {
        if (mShowTimestamp.containsKey(adUnitId)) {
            // The map only holds timestamps put by updateShowTimestamp, so the value unboxed here
            // is never null.
            return mShowTimestamp.get(adUnitId);
        }
        // -1 means no show time was ever recorded for this ad unit.
        return -1;
    }
}
