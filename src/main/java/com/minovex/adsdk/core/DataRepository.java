/*
 * Holds the SDK's parsed configuration in one process-wide instance. init parses the ad config
 * into platform, ad unit and placement maps, then applies bid prices, then passes the UAC section
 * to LTVManager. parseConfig must run before parsePrice, because prices are written into ad units
 * and placements that parseConfig creates. Ad units are shared by id across placements.
 * Per-placement splash sizes, banner sizes, splash views and layout ids are kept in separate maps
 * and fall back to defaults when unset.
 */
package com.minovex.adsdk.core;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.minovex.adsdk.AdDisableManager;
import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.parse.AdConfig;
import com.minovex.adsdk.core.config.parse.AdConfigMulti;
import com.minovex.adsdk.core.config.parse.AdPrice;
import com.minovex.adsdk.core.config.parse.AdUac;
import com.minovex.adsdk.ltv.LTVManager;
import com.minovex.adsdk.repository.AdapterRepository;
import com.minovex.adsdk.utils.BiddingUtils;
import com.minovex.adsdk.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 存储SDK所有的配置信息
 */
public class DataRepository {
    private static final String TAG = "ADSDK.DataRepository";

    private DataRepository() {
        // prevent outside construct
    }

    /**
     * Nested holder: the JVM initializes it on the first get(), so the singleton is built once,
     * lazily, by class initialization.
     */
    private static class Holder {
        private static final DataRepository singleton = new DataRepository();
    }

    public static DataRepository get() {
        return Holder.singleton;
    }

    /**
     * Placement id to its ad units; only placements that kept at least one usable ad unit are
     * stored.
     */
    private final Map<String, PlacementAdUnit> mPlacementAdUnitMap = new HashMap<>(8);
    private final Map<String, AdConfig.PlatformConfig> mPlatformConfigMap = new HashMap<>();
    /**
     * Ad unit id to AdUnit, filled by parseConfig and updated in place by parsePrice, so
     * placements sharing a unit see the same ecpm.
     */
    private final Map<String, AdUnit> mAdUnitMap = new HashMap<>();
    /**
     * Cache of bidder JSON per placement id, filled lazily by getBidderJSONByPidAndPlatform.
     */
    private final Map<String, JSONObject> mBidderJSONMap = new HashMap<>(8);

    /**
     * These per-placement maps stay null until their first setter call; the getters handle null.
     */
    private Map<String, AdSize> mSplashAdSizeMap;
    private Map<String, BannerSize> mBannerSizeMap;
    private Map<String, View> mSplashViewMap;

    private final Map<String, Integer> mLayoutResIdMap = new HashMap<>();

    private String mConfigId;
    private String mABTestTag;

    // first install time
    private long mFirstOpenTime;

    /**
     * parseConfig throws IllegalArgumentException when placement configs are null or the platform
     * list is empty, and that propagates out of init before prices or LTV tasks are touched.
     */
    public void init(AdConfigMulti response) throws Exception {
        AdConfig adConfig = AdConfig.fromString(response.getAdConfig());
        //1.解析配置文件
        parseConfig(adConfig);
        //1.解析竞价价格
        parsePrice(AdPrice.fromString(response.getAdPrice()));
        //2. ltv functions
        LTVManager.get().migration();
        LTVManager.get().initTasks(AdUac.fromString(response.getAdUac()));
    }

    public PlacementAdUnit getPlacementAdUnit(String placementId) {
        return mPlacementAdUnitMap.get(placementId);
    }

    public boolean hasPlacementConfig(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }
        return mPlacementAdUnitMap.containsKey(placementId);
    }

    public AdConfig.PlatformConfig getPlatformConfig(String platform) {
        return mPlatformConfigMap.get(platform);
    }

    public AdUnit getAdUnit(String adUnitId) {
        return mAdUnitMap.get(adUnitId);
    }

    public void setSplashAdSize(String placementId, AdSize adSize) {
        if (mSplashAdSizeMap == null) {
            mSplashAdSizeMap = new HashMap<>(2);
        }
        mSplashAdSizeMap.put(placementId, adSize);
    }

    public AdSize getSplashAdSize(String placementId) {
        if (mSplashAdSizeMap != null && mSplashAdSizeMap.containsKey(placementId)) {
            return mSplashAdSizeMap.get(placementId);
        }
        return AdSize.getDefaultAdSize();
    }

    public void setBannerSize(String placementId, BannerSize bannerSize) {
        if (mBannerSizeMap == null) {
            mBannerSizeMap = new HashMap<>(2);
        }
        mBannerSizeMap.put(placementId, bannerSize);
    }

    public BannerSize getBannerSize(String placementId) {
        if (mBannerSizeMap != null && mBannerSizeMap.containsKey(placementId)) {
            return mBannerSizeMap.get(placementId);
        }
        return BannerSize.getDefault();
    }

    private String getLayoutResKey(String placementId, String adTag) {
        return placementId + adTag;
    }

    public int getLayoutResId(String placementId, String adTag) {
        String key = getLayoutResKey(placementId, adTag);
        // The containsKey guard matters because unboxing a missing Integer would throw; an unset
        // pair returns 0.
        if (!mLayoutResIdMap.containsKey(key)) {
            return 0;
        }
        return mLayoutResIdMap.get(key);
    }

    public void setLayoutResId(String placementId, String adTag, int resVal) {
        String key = getLayoutResKey(placementId, adTag);
        mLayoutResIdMap.put(key, resVal);
    }

    public void setSplashView(String placementId, View view) {
        if (mSplashViewMap == null) {
            mSplashViewMap = new HashMap<>(2);
        }
        mSplashViewMap.put(placementId, view);
    }

    public View getSplashView(String placementId) {
        if (mSplashViewMap != null && mSplashViewMap.containsKey(placementId)) {
            return mSplashViewMap.get(placementId);
        }
        return null;
    }

    private void parseConfig(AdConfig adConfig) {
        //检测配置信息是否合法
        if (adConfig.mPlacementConfigs == null || adConfig.mPlatformConfigs.isEmpty()) {
            throw new IllegalArgumentException("placement configs is null or empty");
        }
        mConfigId = adConfig.mConfigId;
        mABTestTag = adConfig.mABTestTag;

        //初始化当前版本支持的所有平台的映射
        for (AdConfig.PlatformConfig platformConfig : adConfig.mPlatformConfigs) {
            Platform platform = Platform.fromStr(platformConfig.mPlatform);
            AdapterRepository.get().addSupportPlatform(platform);
            mPlatformConfigMap.put(platformConfig.mPlatform, platformConfig);
        }

        //初始化所有支持的适配器映射关系
        AdapterRepository.get().initAdapters();

        //遍历所有的辅助配置项
        for (AdConfig.PlacementConfig placementConfig : adConfig.mPlacementConfigs) {

            // A placement with no ad unit entries is skipped and never registered.
            if (placementConfig.mOptionAdUnitsConfigs == null || placementConfig.mOptionAdUnitsConfigs.isEmpty()) {
                LogUtil.e(TAG, "placementConfig adItem config is null or empty: " + placementConfig.mPlacementId);
                continue;
            }

            //根据type检测广告类型是否支持
            AdType placementAdType = AdType.fromStr(placementConfig.mPlacementType);
            if (!placementAdType.valid()) {
                LogUtil.e(TAG, "unknown ad type: " + placementConfig.mPlacementType);
                continue;
            }

            String pid = placementConfig.mPlacementId;
            List<AdUnit> adUnits = new ArrayList<>();

            for (AdConfig.OptionAdUnitsConfig adUnitConfig : placementConfig.mOptionAdUnitsConfigs) {

                //检测adUnit对应的平台是否支持
                Platform adUnitPlatform = Platform.fromStr(adUnitConfig.adUnitPlatform);
                if (!adUnitPlatform.valid()) {
                    LogUtil.e(TAG, "unknown platform: " + adUnitConfig.adUnitPlatform);
                    continue;
                }

                // An ad unit whose platform has no adapter is dropped from every placement that
                // lists it.
                Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnitPlatform);
                if (adapter == null) {
                    Log.e(TAG, "not support platform :" + adUnitPlatform + " please check config");
                    continue;
                }

                //adUnitId
                String adUnitId = adUnitConfig.adUnitId;
                AdUnit adUnit = mAdUnitMap.get(adUnitId);
                // The first occurrence of an id creates the AdUnit. A later occurrence reuses it
                // and logs, and throws a RuntimeException that aborts init when
                // MinovexAd.isShowLog() is true.
                if (adUnit == null) {
                    //检测adUnit的类型是否支持
                    AdType adUnitType = placementAdType;
                    // A unit uses its own adType only when that is non-empty and valid; otherwise
                    // it inherits the placement's type.
                    if (!TextUtils.isEmpty(adUnitConfig.adType)
                            && AdType.fromStr(adUnitConfig.adType).valid()) {
                        adUnitType = AdType.fromStr(adUnitConfig.adType);
                    }
                    adUnit = new AdUnit(pid
                            , adUnitConfig.adUnitId
                            , adUnitConfig.ecpm
                            , adUnitPlatform
                            , adUnitType
                            , adUnitConfig.customGroupName
                            , adUnitConfig.adUnitPriority
                            , adUnitConfig.idType
                    );
                    mAdUnitMap.put(adUnitId, adUnit);
                } else {
                    LogUtil.e(TAG, "found duplicate adUnit:" + adUnitId);
                    if (MinovexAd.isShowLog()) {
                        throw new RuntimeException("duplicate adUnit:" + adUnitId);
                    }
                }

                // The contains check keeps a unit from being listed twice in one placement. Units
                // of platforms rejected by AdDisableManager still go into mAdUnitMap but are left
                // out of the placement.
                if (!adUnits.contains(adUnit) && AdDisableManager.getInstance().isValidPlatform(adUnitPlatform)) {
                    adUnits.add(adUnit);
                }
            }
            // A placement left with no units is not stored, so hasPlacementConfig and
            // getPlacementAdUnit treat it as unconfigured.
            if (adUnits.isEmpty()) {
                LogUtil.e(TAG, "adUnits is empty: " + pid);
            } else {
                PlacementAdUnit placementAdUnit = new PlacementAdUnit(placementConfig, adUnits);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "parseConfig placementId :" + pid + "  adUnits :" + adUnits.size());
                }
                mPlacementAdUnitMap.put(pid, placementAdUnit);
            }
        }
    }

    /**
     * @param priceMap 解析竞价价格
     */
    public void parsePrice(Map<String, Double> priceMap) {

        // An empty price map leaves the configured ecpm values as they are, but the placements are
        // still re-sorted below.
        if (priceMap.isEmpty()) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "parsePrice priceMap is empty");
            }
        } else {
            //有竞价结果，分别对所有adUnitId进行赋值
            for (String adUnitId : mAdUnitMap.keySet()) {
                // Only ids present in the price map are overwritten; the others keep their current
                // ecpm.
                if (priceMap.containsKey(adUnitId)) {
                    mAdUnitMap.get(adUnitId).setEcpm(priceMap.get(adUnitId));
                } else {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "parsePrice not has adUnitId " + adUnitId + " price");
                    }
                }
            }
        }

        //对所有的PlacementAdUnit进行重新排序
        for (String placementId : mPlacementAdUnitMap.keySet()) {
            mPlacementAdUnitMap.get(placementId).sortAdUnitByPrice();
        }
    }

    /**
     * Returns the map's live key view, so it reflects later changes to the placement map.
     */
    public Set<String> getAllPlacementIds() {
        return mPlacementAdUnitMap.keySet();
    }

    public JSONObject getBidderJSONByPidAndPlatform(String pid, Platform platform) {
        // Only FACEBOOK gets bidder JSON; every other platform gets null.
        if (platform == Platform.FACEBOOK) {
            if (TextUtils.isEmpty(pid)) {
                // An empty pid yields a new empty object that is not cached.
                return new JSONObject();
            } else if (!mBidderJSONMap.containsKey(pid)) {
                // The first request per pid builds the JSON through BiddingUtils and caches it. If
                // building throws, nothing is cached, null is returned, and the next call tries
                // again.
                try {
                    PlacementAdUnit placementAdUnit = getPlacementAdUnit(pid);
                    mBidderJSONMap.put(pid, BiddingUtils.getBidderMsg(placementAdUnit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mBidderJSONMap.get(pid);
        } else {
            return null;
        }
    }

    public String getConfigId() {
        return mConfigId;
    }

    public String getABTestTag() {
        return mABTestTag;
    }

    public void setFirstOpenTime(long firstOpenTime) {
        this.mFirstOpenTime = firstOpenTime;
    }

    public long getFirstOpenTime() {
        return mFirstOpenTime;
    }

    /**
     * Install days are derived by DateUtils from the stored first-open time.
     */
    public int getLivingDays() {
        return DateUtils.calculateInstallDay(getFirstOpenTime());
    }
}
