package com.minovex.adsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.parse.AdConfigMulti;
import com.minovex.adsdk.ltv.LTVManager;
import com.minovex.adsdk.utils.Utils;

import java.util.List;
import java.util.UUID;

/**
 * SDK接入层类,集成方可以直接使用。
 */

public class MinovexAd extends BaseMinovexAd {

    /**
     * This class holds no state. Each method forwards to MinovexMixer.get(), AdConfigManager,
     * AdDisableManager or LTVManager.
     */
    private static final String TAG = "ADSDK_MinovexAd";

    /**
     * Only the first call has any effect; later calls return at once without calling initListener.
     * initParameter is dereferenced, so it must not be null.
     */
    public static void init(final InitParameter initParameter, final IInitListener initListener) {
        if (AdConfigManager.getInstance().isInit()) {
            return;
        }

        // The flag is set before the config is fetched, so a call made while the fetch is still
        // running also returns early.
        AdConfigManager.getInstance().setInit(true);
        AdConfigManager.getInstance().setInitParameter(initParameter);

        setIsShowLog(initParameter.isShowLog());
        setIsTestMode(initParameter.isTestMode());
        Stats.setEventListener(initParameter.getEventListener());
        Stats.setStatsAdImpression(initParameter.isStatsAdImpression());

        // Both callbacks run off the main thread. On success the config, listener and event
        // listener go to MinovexMixer. On failure, onError is posted to the main handler.
        AdConfigManager.getInstance().getAdConfigMulti(new AdConfigManager.GetLocalAdConfigMultiListener() {
            @Override
            public void onSuccessInThread(AdConfigMulti data) {
                MinovexMixer.get().init(data,initListener, initParameter.getEventListener());
            }

            @Override
            public void onFailInThread(final String fail) {
                // With no listener, the failure is not reported to Stats either, because that call
                // sits inside this check.
                if (initListener != null) {
                    Utils.getMainHandler().post(() -> {
                        Stats.statsCoreInitError(0,fail);
                        initListener.onError(AdError.AdsdkInitFail.extra(fail));
                    });
                }
            }
        });
    }

    /**
     * 生成展示id
     */
    public static String createShowId() {
        // Returns a new random UUID string on every call. It is the kind of value isReady and show
        // take as showId.
        return UUID.randomUUID().toString();
    }


    /**
     * 修改广告配置
     */
    public static void updateAdConfig(String mediaSource, String campaignId, String afStatus){
        MinovexMixer.get().updateAdConfig(mediaSource,campaignId,afStatus);
    }


    /**
     * 该方法配合{@link #updateAdConfig(String, String, String)} 使用，添加不需要更新广告配置的类
     */
    @SafeVarargs
    public static void disableUpdateAdConfigActivity(Class<? extends Activity> ...cls){
        AdConfigManager.getInstance().addDisableUpdateAdConfigActivity(cls);
    }

    /**
     * 注册广告监听器
     *
     * @param placement    广告位的唯一ID
     * @param iADListener 广告状态监听器
     */
    public static void setADListener(String placement, IADListener iADListener) {
        MinovexMixer.get().registerListener(placement, iADListener);
    }


    /**
     * 加载广告
     */
    public static void load(String placement) {
        MinovexMixer.get().load(placement);
    }

    /**
     * 已废弃，始终返回null
     */
    @Deprecated
    public static AdUnitInfo getValidInfo(String placement, boolean needNetwork, String adType){
       // Always returns null, whatever the arguments. isValidWithInfo returns an AdUnitInfo from
       // MinovexMixer's isValid lookup.
       return null;
    }


    /**
     * 判断广告是否已准备好
     */
    public static boolean isReady(String placement, String position, String showId) {
        return MinovexMixer.get().isReady(placement,position,showId);
    }


    /**
     * 判断广告是否有效
     */
    public static boolean isValid(String placement, String position) {
        // True when MinovexMixer's isValid returns a non-null result. isValidWithInfo wraps that
        // same result.
        return MinovexMixer.get().isValid(placement, position) != null;
    }

    public static AdUnitInfo isValidWithInfo(String placement, String position){
        return AdUnitInfo.generate(MinovexMixer.get().isValid(placement,position));
    }


    /**
     * 展示广告
     * @param placement 广告位的唯一ID
     * @param position 展示位置
     */
    public static AdUnitInfo show(String placement, String position, String showId) {
        return MinovexMixer.get().show(placement, position, showId);
    }

    /**
     * 展示原生广告
     * @param placement 广告位的唯一ID
     * @param position 展示位置
     */
    public static AdUnitInfo showNative(String placement, ViewGroup container, String position, String showId) {
        return MinovexMixer.get().showNative(placement, container, position, showId);
    }

    /**
     * 展示banner广告
     * @param placement 广告位的唯一ID
     * @param position 展示位置
     */
    public static AdUnitInfo showBanner(String placement, ViewGroup container, String position) {
        return MinovexMixer.get().showBanner(placement, container, position);
    }

    /**
     * 设置原生广告布局文件资源
     * @param placement 广告位的唯一ID
     * @param platform 广告平台名
     */
    public static void setLayoutResId(String placement, String platform, int layoutResId) {
        MinovexMixer.get().setLayoutResId(placement, platform, layoutResId);
    }

    /**
     * 设置banner大小
     * @param placement 广告位的唯一ID
     * @param bannerSize 需要展示的banner大小
     */
    public static void setBannerSize(String placement, BannerSize bannerSize) {
        MinovexMixer.get().setBannerSize(placement, bannerSize);
    }

    /**
     * 获取预测ltv
     */
    public static void getLtv(LTVManager.LtvListener listener) {
        LTVManager.get().getLtv(listener);
    }

    /**
     * 设定开屏广告的宽高
     */
    public static void setSplashAdSize(String placement, AdSize adSize) {
        MinovexMixer.get().setSplashAdSize(placement, adSize);
    }

    /**
     * 销毁广告位
     *
     * @param placement 广告位的唯一ID
     */
    public static void destroy(String placement) {
        MinovexMixer.get().destroy(placement);
    }

    public static List<String> getPlacementsId(){
        return MinovexMixer.get().getPlacementIds();
    }

    /**
     * 禁用banA平台
     * <p>
     * 示例：{@code [禁用Vungle]: MinovexAd.disableAdPlatform(Platform.VUNGLE);}
     * <p>
     *               {@code [禁用AdMob和FaceBook]: MinovexAd.disableAdPlatform(Platform.ADMOB, Platform.FACEBOOK);}
     *
     * @param platforms 需要禁用的banA平台，传null或空时抛出异常
     */
    public static void disableAdPlatform(Platform... platforms) {
        // Applies to every placement. Platforms are only ever added here, never removed. Null or
        // empty input throws NullPointerException.
        AdDisableManager.getInstance().addDisablePlatform(platforms);
    }

    /**
     * Placement and adType must both be non-empty, together with a non-empty platform list, or
     * NullPointerException is thrown.
     */
    public static void disableAdPlatform(String placement, String adType, Platform... platforms) {
        AdDisableManager.getInstance().addDisablePlatform(placement, adType, platforms);
    }

    /**
     * 控制广告静音
     */
    public static void muteAd(boolean isMute) {
        MinovexMixer.get().muteAd(isMute);
    }

    /**
     * 设置广告展示间隔
     */
    public static void setShowInterval(long milliSecond) {
        // The interval is given in milliseconds.
        MinovexMixer.get().setShowInterval(milliSecond);
    }


    @Deprecated
    public static void setSplashView(String placement, View view) {
        MinovexMixer.get().setSplashView(placement, view);
    }
}
