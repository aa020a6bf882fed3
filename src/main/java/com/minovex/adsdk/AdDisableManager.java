/*
 * Keeps a process-wide record of ad platforms to exclude, either for every placement or for one
 * placement and ad type pair, and answers whether a platform is still allowed. Callers register
 * exclusions with an addDisablePlatform overload and query them with the matching isValidPlatform
 * overload. The two stores are separate, so the global check never consults per-placement entries
 * and the per-placement check never consults the global list. Both stores are created on the first
 * add, and until then every check returns true.
 */
package com.minovex.adsdk;

import android.text.TextUtils;

import com.minovex.adsdk.common.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * banA投放管理器
 */
public class AdDisableManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AdDisableManager sAdDisableManager;

    private List<Platform> mDisablePlatformList;
    private Map<String, List<Platform>> mDisablePlatformMap;

    public static AdDisableManager getInstance() {
        if (sAdDisableManager == null) {
            synchronized (AdDisableManager.class) {
                if (sAdDisableManager == null) {
                    sAdDisableManager = new AdDisableManager();
                }
            }
        }

        return sAdDisableManager;
    }

    private AdDisableManager() {}

    /**
     * 禁用所有广告位的banA平台
     *
     * @param platforms 需要禁用的banA平台，传null或空时抛出异常
     */
    public void addDisablePlatform(Platform... platforms) {

        if (platforms == null || platforms.length == 0) {
            throw new NullPointerException("addDisablePlatform method parameter cannot be empty or null");
        }

        if (mDisablePlatformList == null) {
            mDisablePlatformList = new ArrayList<>();
        }

        // Platforms are appended without removing duplicates; adding the same platform twice
        // stores it twice, which contains() ignores.
        List<Platform> platformsList = new ArrayList<>(Arrays.asList(platforms));
        mDisablePlatformList.addAll(platformsList);
    }

    /**
     * 禁用某个PlacementID下的某个广告类型指定的banA平台
     *
     * @param placementId 需要禁用平台PlacementID
     * @param adType 该PlacementID下需要禁用平台的广告类型
     * @param platforms 需要禁用的banA平台，传null或空时抛出异常
     */
    public void addDisablePlatform(String placementId, String adType, Platform... platforms) {
        if (TextUtils.isEmpty(placementId) || TextUtils.isEmpty(adType) || platforms == null || platforms.length == 0) {
            throw new NullPointerException("addDisablePlatform method parameter cannot be empty or null");
        }

        if (mDisablePlatformMap == null) {
            mDisablePlatformMap = new HashMap<>();
        }

        // The key is placementId followed directly by adType, so "p1" and "banner" give
        // "p1banner"; isValidPlatform builds it the same way.
        String key = placementId + adType;
        List<Platform> platformsList = new ArrayList<>(Arrays.asList(platforms));

        // An existing list is extended in place, so repeated calls for one pair accumulate.
        if (mDisablePlatformMap.containsKey(key)) {
            mDisablePlatformMap.get(key).addAll(platformsList);

        } else {
            mDisablePlatformMap.put(key, platformsList);
        }
    }

    public boolean isValidPlatform(Platform platform) {
        if (platform == null || mDisablePlatformList == null) {
            return true;
        }

        return !mDisablePlatformList.contains(platform);
    }

    public boolean isValidPlatform(String placementId, String adType, Platform platform) {
        // Empty or null arguments mean allowed here rather than throwing as the add overloads do.
        if (mDisablePlatformMap == null || TextUtils.isEmpty(placementId) || TextUtils.isEmpty(adType) || platform == null) {
            return true;
        }

        String key = placementId + adType;
        if (!mDisablePlatformMap.containsKey(key)) {
            return true;
        }

        return !mDisablePlatformMap.get(key).contains(platform);
    }
}
