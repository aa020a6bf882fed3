/*
 * Routes ad calls by placement id to per-type ad objects and sets up the ad SDK. init stores the
 * multi-config in DataRepository, then on the main thread pre-initialises the ad platforms. It
 * then waits for the "task_key_app_enter_front" task in AdRelyTaskManager; when that task runs, it
 * reports stats, replays queued loads, notifies the listener and fetches remote config, price and
 * UAC data. Calls to load made before that point are queued and replayed in order. Most entry
 * points look up the PlacementAdUnit, switch on its AdType and forward to a cached RewardedAd,
 * InterstitialAd, BannerAd or NativeAd that is created on first use, so the same object keeps
 * listeners and loaded state between calls.
 */
package com.minovex.adsdk;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.minovex.adsdk.common.AdRelyTaskManager;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.BannerAd;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.InterstitialAd;
import com.minovex.adsdk.core.NativeAd;
import com.minovex.adsdk.core.PlacementAdUnit;
import com.minovex.adsdk.core.RewardedAd;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.StatsIdStore;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.parse.AdConfigMulti;
import com.minovex.adsdk.core.config.parse.AdPrice;
import com.minovex.adsdk.core.config.parse.AdUac;
import com.minovex.adsdk.core.config.remote.AbsRemoteConfigProcessor;
import com.minovex.adsdk.ltv.LTVManager;
import com.minovex.adsdk.repository.AdapterRepository;
import com.minovex.adsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Desc 广告聚合器，配置在 {@link DataRepository} 中，
 * 广告方法调用统一转发到对应 placementId 的广告实例
 */
public class MinovexMixer {

    /**
     * Log tag shared by Log and LogUtil output in this class.
     */
    private static final String TAG = "ADSDK.Mixer";

    /**
     * Private so that get() is the only way to obtain the instance.
     */
    private MinovexMixer() { }

    /**
     * Holder idiom: the JVM initialises Holder once, on the first get() call, so exactly one
     * MinovexMixer is created without explicit locking.
     */
    private static class Holder {
        private static final MinovexMixer singleton = new MinovexMixer();
    }

    public static MinovexMixer get() {
        return Holder.singleton;
    }

    /**
     * 初始化
     */
    public void init(AdConfigMulti multi, IInitListener listener, IEventListener firebaseListener) {
        // DataRepository.init runs on the caller's thread, so an exception it throws reaches the
        // catch below. The rest is posted to the main handler and therefore runs after init has
        // returned.
        try {
            DataRepository.get().init(multi);
            Utils.getMainHandler().post(()->{
                AdapterRepository.get().preInitAdPlatform();
                // The callback runs only when AdRelyTaskManager deals the app-enter-front task.
                // Inside it, the order matters: queued loads are replayed before onSuccess, so
                // loads requested early are already started when the host hears of success, and
                // the remote fetches come last.
                AdRelyTaskManager.getInstance().dealTask(
                        "task_key_app_enter_front",()->{
                            setABTestTagToFirebase(firebaseListener);
                            Stats.statsCoreInit();
                            // 初始化完就开始处理load
                            dealLoadCache();
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // 初始化完就更新remoteConfig
                            getRemoteConfig();
                        }
                );
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The error is reported on the main thread, so the stats entry and onError match the
            // thread used for onSuccess. The stats entry is made with or without a listener.
            Utils.getMainHandler().post(()->{
                // getMessage can be null, in which case null is passed to both the stats call and
                // the error extra.
                final String errMsg = e.getMessage();
                Stats.statsCoreInitError(1, errMsg);
                if (listener != null) {
                    listener.onError(AdError.AdsdkInitFail.extra(errMsg));
                }
            });
        }
    }

    /**
     * Does nothing without a listener. A null or empty tag is sent as "", so the property is
     * written with a non-null value whenever a listener exists.
     */
    private void setABTestTagToFirebase(IEventListener firebaseListener) {
        if (firebaseListener == null) {
            return;
        }

        String tag = DataRepository.get().getABTestTag();
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }

        firebaseListener.setEventProperty("adAbTestTag", tag);
    }

    private void getRemoteConfig() {
        // Both outcomes mark "task_key_get_remote_config" as dealable, so tasks waiting on it are
        // released even when the fetch fails; only failure is reported to stats.
        AdConfigManager.getInstance().getRemoteAdConfig(new AbsRemoteConfigProcessor.GetRemoteConfigListener() {
            @Override
            public void onSuccessInThread(AbsRemoteConfigProcessor.RemoteConfig remoteConfig) {
                AdRelyTaskManager.getInstance().markTaskCanDeal("task_key_get_remote_config");
            }

            @Override
            public void onFailInThread(AbsRemoteConfigProcessor.ConfigError error) {
                AdRelyTaskManager.getInstance().markTaskCanDeal("task_key_get_remote_config");
                Stats.statsConfigUpdateError(error.getErrorCode(), error.getErrorMessage());
            }
        });
        // The price payload is parsed on the callback thread and only the parsePrice call is
        // posted to the main thread. If parsing throws, the exception is printed and parsePrice is
        // not called.
        AdConfigManager.getInstance().getRemoteAdPrice(new AbsRemoteConfigProcessor.GetRemoteConfigListener() {
            @Override
            public void onSuccessInThread(AbsRemoteConfigProcessor.RemoteConfig remoteConfig) {
                try {
                    final Map<String, Double> adPriceMap = AdPrice.fromString(remoteConfig.getData());
                    Utils.getMainHandler().post(()-> DataRepository.get().parsePrice(adPriceMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailInThread(AbsRemoteConfigProcessor.ConfigError error) {
                Stats.statsPriceGetError(error.getErrorCode(), error.getErrorMessage());
            }
        });
        // UAC data is acted on only when isChange() reports new data; LTVManager.initTasks then
        // runs on the main thread with the parsed AdUac.
        AdConfigManager.getInstance().getRemoteAdUac(new AbsRemoteConfigProcessor.GetRemoteConfigListener() {
            @Override
            public void onSuccessInThread(AbsRemoteConfigProcessor.RemoteConfig remoteConfig) {
                try {
                    if(remoteConfig.isChange()) {
                        if(LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "getRemoteAdUac change, data: " + remoteConfig.getData());
                        }

                        // uac信息已变
                        final AdUac adUac = AdUac.fromString(remoteConfig.getData());
                        Utils.getMainHandler().post(()->LTVManager.get().initTasks(adUac));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailInThread(AbsRemoteConfigProcessor.ConfigError error) {
                Stats.statsUacGetError(error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * 需要更新用户标签才调用此方法
     */
    public void updateAdConfig(String mediaSource, String campaignId, String afStatus) {
        // Nothing is sent while AdConfigManager has no init parameter. Otherwise each null or
        // empty argument becomes "unknown", e.g. ("", "123", null) is sent as ("unknown", "123",
        // "unknown").
        if(AdConfigManager.getInstance().getInitParameter()
                == null){
            return;
        }
        if(TextUtils.isEmpty(mediaSource)){
            mediaSource = "unknown";
        }
        if(TextUtils.isEmpty(campaignId)){
            campaignId = "unknown";
        }
        if(TextUtils.isEmpty(afStatus)){
            afStatus = "unknown";
        }
        AdConfigManager.getInstance().updateRemoteAdConfig(
                mediaSource, campaignId, afStatus, new AbsRemoteConfigProcessor.GetRemoteConfigListener() {
                    // Success is ignored here and, unlike getRemoteConfig, no AdRelyTask is
                    // marked; only failures reach stats.
                    @Override
                    public void onSuccessInThread(AbsRemoteConfigProcessor.RemoteConfig remoteConfig) { }

                    @Override
                    public void onFailInThread(AbsRemoteConfigProcessor.ConfigError error) {
                        Stats.statsConfigUpdateError(error.getErrorCode(), error.getErrorMessage());
                    }
                }
        );
    }


    /*****************************广告业务*************************************/
    private volatile boolean isInit;

    /**
     * isInit is set before draining, so any load arriving from now on bypasses the queue. Entries
     * are removed from the head, so deferred loads run in the order they were requested; the list
     * is emptied but kept.
     */
    private void dealLoadCache() {
        isInit = true;
        // The list is still null when no load was requested before init finished.
        while (mLoadCachedList != null && !mLoadCachedList.isEmpty()) {
            mLoadCachedList.remove(0).run();
        }
    }

    /**
     * Queue of deferred realLoad calls, created lazily by load.
     */
    private List<Runnable> mLoadCachedList;

    public void load(String placementId) {
        // isInit is volatile, so a load on another thread sees the flag written by dealLoadCache.
        if (isInit) {
            realLoad(placementId);
            return;
        }

        if (mLoadCachedList == null) {
            mLoadCachedList = new ArrayList<>();
        }
        // Only the id is captured; the config lookup happens in realLoad, after DataRepository has
        // been initialised.
        mLoadCachedList.add(()->realLoad(placementId));
    }

    private void realLoad(String placementId) {
        // An unknown placement is logged and dropped. AdType values not listed below are ignored.
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "load error not find config for placementId  : " + placementId);
            return;
        }

        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case REWARDED:
                getRewardedAd(placementId).load();
                break;
            case INTERSTITIAL:
                getInterAd(placementId).load();
                break;
            case BANNER:
                getBannerAd(placementId).load();
                break;
            case NATIVE:
                getNativeAd(placementId).load();
                break;
            default:
                break;
        }
    }

    /**
     * Minimum gap in ms between two accepted show calls for the same placement; changed by
     * setShowInterval.
     */
    private long mShowInterval = 1000L;
    /**
     * Time of the last accepted show per placement. Entries are overwritten, never removed.
     */
    private final Map<String, Long> mShowTimeMap = new HashMap<>();

    public AdUnitInfo show(String placementId, String from, String showId) {
        // Only REWARDED and INTERSTITIAL placements are shown here. Other types still pass the
        // interval check and record a time, then yield AdUnitInfo.generate(null).
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "show error not find config for placementId  : " + placementId);
            return new AdUnitInfo();
        }

        //设置一下展示间隔，防止点击太快重复展示
        if(mShowTimeMap.containsKey(placementId)){
            // Example with the default 1000 ms: last show at 10_000, call at 10_800, use = 800 <=
            // 1000, so an empty AdUnitInfo is returned. At 11_001, use = 1001 and the show
            // proceeds. A gap exactly equal to the interval is still rejected.
            long use = System.currentTimeMillis() - mShowTimeMap.get(placementId);
            if (use <= mShowInterval) {
                LogUtil.i(TAG, "placementId : " + placementId + " show interval setting is  " + mShowInterval + " ms, and now interval :" + use);
                return new AdUnitInfo();
            }
        }

        // The time is recorded before the ad object's show runs, so a show that finds no ad also
        // blocks repeats within the interval.
        mShowTimeMap.put(placementId, System.currentTimeMillis());
        // Updated before show so that stats emitted during the show carry this from/showId.
        StatsIdStore.get().updatePositionAndShowId(placementId, from, showId);

        AdUnit adUnit = null;
        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case REWARDED:
                adUnit = getRewardedAd(placementId).show();
                break;
            case INTERSTITIAL:
                adUnit = getInterAd(placementId).show();
                break;
            default:
                break;
        }
        // adUnit is null for any type other than rewarded or interstitial.
        return AdUnitInfo.generate(adUnit);
    }

    public AdUnitInfo showBanner(String placementId, ViewGroup container, String from) {
        // Banners skip the show-interval check and record only the position, with no showId.
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "show error not find config for placementId  : " + placementId);
            return new AdUnitInfo();
        }

        //banner特殊性
        if (placementAdUnit.getAdType() != AdType.BANNER) {
            return new AdUnitInfo();
        }
        StatsIdStore.get().updatePosition(placementId, from);
        return AdUnitInfo.generate(getBannerAd(placementId).show(container));
    }

    public AdUnitInfo showNative(String placementId, ViewGroup container, String from, String showId) {
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        // Unlike the other lookups, a missing config here is logged only when LogUtil.isShowLog()
        // is true.
        if (placementAdUnit == null) {
            if(LogUtil.isShowLog()) {
                Log.e(TAG, "show error not find config for placementId  : " + placementId);
            }
            return new AdUnitInfo();
        }

        //native特殊性
        if (placementAdUnit.getAdType() != AdType.NATIVE) {
            return new AdUnitInfo();
        }
        StatsIdStore.get().updatePositionAndShowId(placementId, from, showId);
        return AdUnitInfo.generate(getNativeAd(placementId).show(container));
    }

    /**
     * Per-type caches keyed by placementId with an initial capacity of 2. Nothing in this class
     * removes entries, so each placement keeps one object of its type for the life of the
     * singleton.
     */
    private final Map<String, RewardedAd> mRewardedCachedMap = new HashMap<>(2);
    private final Map<String, InterstitialAd> mInterAdCachedMap = new HashMap<>(2);
    private final Map<String, BannerAd> mBannerAdCachedMap = new HashMap<>(2);
    private final Map<String, NativeAd> mNativeAdCachedMap = new HashMap<>(2);

    /**
     * Looks up the cache and on a miss creates and stores a new NativeAd. Calls such as
     * registerListener or isReady therefore create the object even before any load.
     */
    private NativeAd getNativeAd(String placementId) {
        NativeAd nativeAd;
        if (mNativeAdCachedMap.containsKey(placementId)) {
            nativeAd = mNativeAdCachedMap.get(placementId);
        } else {
            nativeAd = new NativeAd(placementId);
            mNativeAdCachedMap.put(placementId, nativeAd);
        }

        return nativeAd;
    }

    /**
     * Same lookup-or-create pattern as getNativeAd, for banners.
     */
    private BannerAd getBannerAd(String placementId) {
        BannerAd bannerAd;
        if (mBannerAdCachedMap.containsKey(placementId)) {
            bannerAd = mBannerAdCachedMap.get(placementId);
        } else {
            bannerAd = new BannerAd(placementId);
            mBannerAdCachedMap.put(placementId, bannerAd);
        }

        return bannerAd;
    }

    /**
     * Same lookup-or-create pattern, for rewarded ads.
     */
    private RewardedAd getRewardedAd(String placementId) {
        RewardedAd rewardedAd;
        if (mRewardedCachedMap.containsKey(placementId)) {
            rewardedAd = mRewardedCachedMap.get(placementId);
        } else {
            rewardedAd = new RewardedAd(placementId);
            mRewardedCachedMap.put(placementId, rewardedAd);
        }

        return rewardedAd;
    }

    /**
     * Same lookup-or-create pattern, for interstitials.
     */
    private InterstitialAd getInterAd(String placementId) {
        InterstitialAd interAd;
        if (mInterAdCachedMap.containsKey(placementId)) {
            interAd = mInterAdCachedMap.get(placementId);
        } else {
            interAd = new InterstitialAd(placementId);
            mInterAdCachedMap.put(placementId, interAd);
        }

        return interAd;
    }

    /*****************************广告回掉监听*************************************/
    void registerListener(String placementId, IADListener listener) {
        // Because the ad object is created on demand, a listener can be attached before load is
        // called. The switch picks the object that matches the configured type.
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "registerADListener error not find config for placementId  : " + placementId);
            return;
        }

        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case REWARDED:
                getRewardedAd(placementId).setAdListener(listener);
                break;
            case INTERSTITIAL:
                getInterAd(placementId).setAdListener(listener);
                break;
            case BANNER:
                getBannerAd(placementId).setAdListener(listener);
                break;
            case NATIVE:
                getNativeAd(placementId).setAdListener(listener);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the listener by passing null to the same per-type object; the log text reuses the
     * register wording.
     */
    void unRegisterListener(String placementId) {
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "registerADListener error not find config for placementId  : " + placementId);
            return;
        }

        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case REWARDED:
                getRewardedAd(placementId).setAdListener(null);
                break;
            case INTERSTITIAL:
                getInterAd(placementId).setAdListener(null);
                break;
            case BANNER:
                getBannerAd(placementId).setAdListener(null);
                break;
            case NATIVE:
                getNativeAd(placementId).setAdListener(null);
                break;
            default:
                break;
        }
    }
    /*****************************广告回掉监听*************************************/

    /*****************************判断广告是否已缓存*************************************/
    boolean isReady(String placementId, String from, String showId) {
        // Also records position and showId in StatsIdStore even when the result is false. Ready
        // means the type's isReady returned a non-null AdUnit.
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "isReady error not find config for placementId  : " + placementId);
            return false;
        }

        StatsIdStore.get().updatePositionAndShowId(placementId, from, showId);
        AdUnit adUnit = null;
        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case REWARDED:
                adUnit = getRewardedAd(placementId).isReady();
                break;
            case INTERSTITIAL:
                adUnit = getInterAd(placementId).isReady();
                break;
            case BANNER:
                adUnit = getBannerAd(placementId).isReady();
                break;
            case NATIVE:
                adUnit = getNativeAd(placementId).isReady();
                break;
            default:
                break;
        }

        return adUnit != null;
    }

    AdUnit isValid(String placementId, String from) {
        // Returns the AdUnit itself, or null for an unknown placement or unlisted type. Only the
        // position is recorded, not a showId.
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "isReady error not find config for placementId  : " + placementId);
            return null;
        }

        StatsIdStore.get().updatePosition(placementId, from);
        AdUnit adUnit = null;
        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case REWARDED:
                adUnit = getRewardedAd(placementId).isValid();
                break;
            case INTERSTITIAL:
                adUnit = getInterAd(placementId).isValid();
                break;
            case BANNER:
                adUnit = getBannerAd(placementId).isValid();
                break;
            case NATIVE:
                adUnit = getNativeAd(placementId).isValid();
                break;
            default:
                break;
        }

        return adUnit;
    }
    /*****************************判断广告是否已缓存*************************************/

    void setLayoutResId(String placementId, String platform, int layoutResId) {
        // Stored in DataRepository per placement and platform, not on the cached ad objects.
        DataRepository.get().setLayoutResId(placementId, platform, layoutResId);
    }

    void setSplashAdSize(String placementId, AdSize adSize) {
        DataRepository.get().setSplashAdSize(placementId, adSize);
    }

    void setBannerSize(String placementId, BannerSize bannerSize) {
        DataRepository.get().setBannerSize(placementId, bannerSize);
    }

    void setSplashView(String placementId, View customView) {
        DataRepository.get().setSplashView(placementId, customView);
    }

    void muteAd(boolean isMute) {
        // Adapters for supported platforms that are not loaded come back null and are skipped. An
        // exception from one adapter ends the loop, so later platforms are not muted.
        try {
            final Set<Platform> list = AdapterRepository.get().getSupportPlatform();
            for(Platform platform : list) {
                Adapter adapter = AdapterRepository.get().getLoadAdapter(platform);
                if(adapter != null) {
                    adapter.muteAd(isMute);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 展示时间间隔
    void setShowInterval(long period) {
        // Applies to every placement through show. With 0, only a repeat in the same millisecond
        // is rejected; a negative value lets every call through.
        mShowInterval = period;
    }

    void destroy(String placementId) {
        // Only banner and native placements are destroyed. The object stays in its cache map and
        // is reused by later calls.
        final PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(placementId);
        if (placementAdUnit == null) {
            Log.e(TAG, "destroy error not find config for placementId  : " + placementId);
            return;
        }

        final AdType type = placementAdUnit.getAdType();
        switch (type) {
            case BANNER:
                getBannerAd(placementId).destroy();
                break;
            case NATIVE:
                getNativeAd(placementId).destroy();
                break;
            default:
                break;
        }
    }

    List<String> getPlacementIds() {
        // Returns a fresh list, so changes by the caller do not reach DataRepository's collection.
        return new ArrayList<>(DataRepository.get().getAllPlacementIds());
    }
}
