/*
 * Exposes static entry points that Unity calls to drive the MinovexAd SDK, and reports results
 * back through UnitySendMessage to named Unity objects. Most calls are posted to the UI thread
 * through runOnUiThread, so UnityPlayer.currentActivity must be set. setBannerSize records sizes
 * in bannerSizeMap, and showBanner and getBannerHeightPixel read them back. A single banner
 * container is built on the first showBanner, then shown or hidden, and its margin is cached for
 * getBannerOffsetPixel. init takes its configuration from AdSdkBridgeSettings and routes SDK
 * analytics events through EventBridge.
 */
package com.dalriren.unity.adsdk;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.minovex.adsdk.AdUnitInfo;
import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSdkBridge {

    private static final String TAG = "AdSdkBridge：";

    /**
     * Last banner margin in pixels. createBannerView writes it on the UI thread and
     * getBannerOffsetPixel reads it from the caller's thread, so volatile makes the write visible
     * there. It stays 0 until the first banner view is built.
     */
    private static volatile int cacheOffsetPx;

    /**
     * Maps each placement to the last size passed to setBannerSize. It is concurrent because it is
     * written on the calling thread and read inside UI-thread tasks.
     */
    private static Map<String, BannerSize> bannerSizeMap = new ConcurrentHashMap<>();

    /**
     * The SDK parameters are built from AdSdkBridgeSettings when the posted task runs, so every
     * setting must be set first. The outcome goes to the object named by the init callback
     * setting, as OnInitSuccess or as OnInitError with the error text.
     */
    public static void init() {
        runOnUiThread(() -> MinovexAd.init(AdSdkBridge.getAdParameters(), new IInitListener() {
            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(AdSdkBridgeSettings.getInitListenerCallback(), "OnInitSuccess", "");
            }

            @Override
            public void onError(AdError error) {
                UnityPlayer.UnitySendMessage(AdSdkBridgeSettings.getInitListenerCallback(), "OnInitError", error.toString());
            }
        }));
    }

    /**
     * Relays events for one placement to the Unity object named adEventCallback, with the
     * placement as the message. Registration happens on the calling thread. Errors and timeouts
     * are not sent to Unity.
     */
    public static void setADListener(String placement, String adEventCallback) {
        MinovexAd.setADListener(placement, new IADListener() {
            @Override
            public void onError(String placement, AdError error) {
            }

            @Override
            public void onADClick(String placement) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADClick", placement);
                super.onADClick(placement);
            }

            @Override
            public void onADClose(String placement) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADClose", placement);
                super.onADClose(placement);
            }

            @Override
            public void onADGroupLoaded(String placement) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADGroupLoaded", placement);
                super.onADGroupLoaded(placement);
            }

            @Override
            public void onADLoaded(String placement) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADLoaded", placement);
                super.onADLoaded(placement);
            }

            @Override
            public void onADShow(String placement) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADShow", placement);
                super.onADShow(placement);
            }

            @Override
            public void onRewardedVideoCompleted(String placement) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnRewardedVideoCompleted", placement);
                super.onRewardedVideoCompleted(placement);
            }

            @Override
            public void onADTimeOut(String placement) {
                super.onADTimeOut(placement);
            }
        });
    }

    public static void load(String placement) {
        runOnUiThread(() -> MinovexAd.load(placement));
    }

    /**
     * The map is updated on the calling thread straight away, while the SDK call is only posted,
     * so getBannerHeightPixel shows the new size before the UI task runs.
     */
    public static void setBannerSize(String placement, int height) {
        runOnUiThread(() -> MinovexAd.setBannerSize(placement, getBannerSize(height)));
        bannerSizeMap.put(placement, getBannerSize(height));
    }

    /**
     * Returns 0 for a placement never passed to setBannerSize; showBanner would then use
     * HEIGHT_SMALL.
     */
    public static float getBannerHeightPixel(String placement) {
        if (bannerSizeMap.containsKey(placement)) {
            return getBannerDpDimen(bannerSizeMap.get(placement));
        } else {
            return 0;
        }
    }

    /**
     * The placement is ignored: all banners share one cached margin, which includes the safe-area
     * inset when that was requested.
     */
    public static float getBannerOffsetPixel(String placement) {
        return cacheOffsetPx;
    }

    public static void show(String placement, String position, String showId) {
        runOnUiThread(() -> MinovexAd.show(placement, position, showId));
    }

    /**
     * position 0 puts the banner at the bottom and any other value at the top. The size is
     * re-applied to the SDK on every call and defaults to HEIGHT_SMALL.
     */
    public static void showBanner(String placement, int position, int offsetPx, String adPosition, boolean safeArea) {
        runOnUiThread(() -> {
            BannerSize bannerSize;
            if (bannerSizeMap.containsKey(placement)) {
                bannerSize = bannerSizeMap.get(placement);
            } else {
                bannerSize = BannerSize.HEIGHT_SMALL;
            }
            MinovexAd.setBannerSize(placement, bannerSize);

            int admobTemplateId;
            int facebookTemplateId;
            // Only HEIGHT_SMALL_60 has its own native templates; every other size uses the default
            // ones. The templates must be set before MinovexAd.showBanner.
            if (bannerSize == BannerSize.HEIGHT_SMALL_60) {
                admobTemplateId = R.layout.ad_admob_native_banner_template_60;
                facebookTemplateId = R.layout.ad_facebook_native_banner_template_60;
            } else {
                admobTemplateId = R.layout.ad_admob_native_banner_template;
                facebookTemplateId = R.layout.ad_facebook_native_banner_template;
            }
            MinovexAd.setLayoutResId(placement, Platform.ADMOB.getName(), admobTemplateId);
            MinovexAd.setLayoutResId(placement, Platform.FACEBOOK.getName(), facebookTemplateId);

            // The container is built only once. Later calls reuse it, so their size, position,
            // offset and safeArea do not change its layout.
            if (bannerViewGroup == null) {
                bannerViewGroup = createBannerView(bannerSize, position, offsetPx, safeArea);
            }
            bannerViewGroup.setVisibility(View.VISIBLE);
            MinovexAd.showBanner(placement, bannerViewGroup, adPosition);
        });
    }

    /**
     * Destroys the placement's ad and only hides the shared container, which stays attached so
     * that showBanner can make it visible again.
     */
    public static void hideBanner(String placement) {
        runOnUiThread(() -> {
            MinovexAd.destroy(placement);
            if (bannerViewGroup != null) {
                bannerViewGroup.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shared container for every banner placement, created lazily and used only inside UI-thread
     * tasks.
     */
    private static ViewGroup bannerViewGroup;

    /**
     * The height is bannerSize in pixels, the width wraps its content, and the margin moves the
     * banner in from the chosen edge. For example, offsetPx 20 with safeArea and a bottom cutout
     * inset of 48 gives a bottom margin of 68, which is also cached.
     */
    private static ViewGroup createBannerView(BannerSize bannerSize, int position, int offsetPx, boolean safeArea) {
        Activity activity = UnityPlayer.currentActivity;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getBannerDpDimen(bannerSize));
        int marginPx;
        if (safeArea) {
            int safeInsetPx = getSafeArea(position == 0, activity);
            marginPx = offsetPx + safeInsetPx;
        } else {
            marginPx = offsetPx;
        }
        cacheOffsetPx = marginPx;
        if (position == 0) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            layoutParams.bottomMargin = marginPx;
        } else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams.topMargin = marginPx;
        }
        // Inflated without a parent, so the layout params above are the ones addContentView
        // applies over the activity's content.
        View v = LayoutInflater.from(activity).inflate(R.layout.ad_banner_layout, null);
        activity.addContentView(v, layoutParams);
        return (ViewGroup) v;
    }

    /**
     * Returns the cutout safe inset in pixels for the bottom or top edge. It returns 0 when there
     * is no activity, the API level is below 28, the window or root insets are missing, there is
     * no cutout, or any Exception or Error is thrown.
     */
    private static int getSafeArea(boolean bottom, Activity activity) {
        if (activity == null) {
            return 0;
        }
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                Window window = activity.getWindow();
                if (window != null) {
                    WindowInsets insets = window.getDecorView().getRootWindowInsets();
                    if (insets != null) {
                        DisplayCutout displayCutout = insets.getDisplayCutout();
                        if (displayCutout != null) {
                            if (bottom) {
                                return displayCutout.getSafeInsetBottom();
                            } else {
                                return displayCutout.getSafeInsetTop();
                            }
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * getDimension scales the dimen resource by screen density and the result is truncated to int.
     * For example, a 50dp dimen at density 2.75 gives 137.5, which becomes 137.
     */
    private static int getBannerDpDimen(BannerSize bannerSize) {
        Activity activity = UnityPlayer.currentActivity;
        switch (bannerSize) {
            case HEIGHT_MEDIUM:
                return (int) activity.getResources().getDimension(R.dimen.dp_90);
            case HEIGHT_LARGE:
                return (int) activity.getResources().getDimension(R.dimen.dp_250);
            case HEIGHT_SMALL_60:
                return (int) activity.getResources().getDimension(R.dimen.dp_60);
            case HEIGHT_SMALL:
            default:
                return (int) activity.getResources().getDimension(R.dimen.dp_50);
        }
    }

    /**
     * Replies "true <resultCode>" or "false <resultCode>" as IsValid, echoing resultCode unchanged
     * so the caller can pair each reply with its request.
     */
    public static void isValid(String placement, String position, String callback, int resultCode) {
        runOnUiThread(() -> {
            boolean result = MinovexAd.isValid(placement, position);
            UnityPlayer.UnitySendMessage(callback, "IsValid", (result ? "true" : "false") + " " + resultCode);
        });
    }

    /**
     * Appends the ad unit info as JSON after another space, as in "true 3 {...}". info must be
     * non-null because its fields are read directly.
     */
    public static void isValidWithValue(String placement, String position, String callback, int resultCode) {
        runOnUiThread(() -> {
            AdUnitInfo info = MinovexAd.isValidWithInfo(placement, position);
            boolean result = info.getIsValid();
            UnityPlayer.UnitySendMessage(callback, "IsValidWithValue", (result ? "true" : "false") + " " + resultCode + " " + convertAdUnitInfoToJson(info));
        });
    }

    /**
     * Same reply format as isValid, with showId also passed to the check.
     */
    public static void isReady(String placement, String position, String showId, String callback, int resultCode) {
        runOnUiThread(() -> {
            boolean result = MinovexAd.isReady(placement, position, showId);
            UnityPlayer.UnitySendMessage(callback, "IsReady", (result ? "true" : "false") + " " + resultCode);
        });
    }

    /**
     * If a put throws, the keys added before it are still returned; the result is never null.
     */
    private static String convertAdUnitInfoToJson(AdUnitInfo adUnitInfo) {
        JSONObject jb = new JSONObject();
        try {
            jb.put("Platform", adUnitInfo.getPlatform().getName());
            jb.put("AdUnitId", adUnitInfo.getAdUnitId());
            jb.put("Ecpm", adUnitInfo.getEcpm());
            jb.put("AdType", adUnitInfo.getAdType());
            jb.put("TotalWaterfallFloor", adUnitInfo.getTotalWaterfallFloor());
            jb.put("CurrentWaterfallFloor", adUnitInfo.getCurrentWaterfallFloor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jb.toString();
    }

    /**
     * Exact-match lookup: 50, 60, 90 and 250 pick their sizes, and any other value, such as 100 or
     * 0, falls back to HEIGHT_SMALL.
     */
    private static BannerSize getBannerSize(int height) {
        switch (height) {
            case 50:
                return BannerSize.HEIGHT_SMALL;
            case 60:
                return BannerSize.HEIGHT_SMALL_60;
            case 90:
                return BannerSize.HEIGHT_MEDIUM;
            case 250:
                return BannerSize.HEIGHT_LARGE;
            default:
                return BannerSize.HEIGHT_SMALL;
        }
    }

    public static void setMuteAd(boolean completely) {
        runOnUiThread(() -> MinovexAd.muteAd(completely));
    }

    public static void requestForCampaign(String mediaSource, String campaignId, String afStatus) {
        runOnUiThread(() -> MinovexAd.updateAdConfig(mediaSource, campaignId, afStatus));
    }

    /**
     * Takes a comma-separated list. Null or empty input, or an entry that fails to parse, disables
     * nothing.
     */
    public static void disableAdPlatform(String platformStr) {
        if (TextUtils.isEmpty(platformStr)) {
            LogUtil.i(TAG, "platforms is empty");
            return;
        }
        LogUtil.i(TAG, platformStr);
        Platform[] platforms = getPlatformArray(platformStr);
        if (platforms == null) {
            LogUtil.i(TAG, "platformsArray is null");
            return;
        }
        runOnUiThread(() -> MinovexAd.disableAdPlatform(platforms));
    }

    /**
     * Same parsing as the overload above, with the SDK call limited to one placement and ad type.
     */
    public static void disableAdPlatform(String placement,
                                         String adType,
                                         String platformStr) {
        if (TextUtils.isEmpty(platformStr)) {
            LogUtil.i(TAG, "platforms is empty");
            return;
        }
        LogUtil.i(TAG, platformStr);
        Platform[] platforms = getPlatformArray(platformStr);
        if (platforms == null) {
            LogUtil.i(TAG, "platformsArray is null");
            return;
        }
        runOnUiThread(() -> MinovexAd.disableAdPlatform(placement, adType, platforms));
    }

    /**
     * Splits on commas without trimming, so "a, b" passes " b" to Platform.fromStr. Any exception,
     * including a null element reaching the logging loop, returns null instead of a partial array.
     */
    private static Platform[] getPlatformArray(String platformStr) {
        try {
            String[] plfArray = platformStr.split(",");
            List<Platform> platforms = new ArrayList<>();
            for (String s : plfArray) {
                Platform platform = Platform.fromStr(s);
                platforms.add(platform);
            }
            int size = platforms.size();
            Platform[] result = new Platform[size];

            platforms.toArray(result);
            LogUtil.i(TAG, "getPlatformArray：" + plfArray.length + "---result---" + size);

            for (int i = 0; i < size; i++) {
                Platform element = result[i];
                LogUtil.i(TAG, "Platform：" + element.getName());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
     * otherwise.
     */
    private static void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * Every setting is read at call time. The event listener looks up currentActivity on each
     * event rather than capturing it.
     */
    private static InitParameter getAdParameters() {
        return new InitParameter.Builder(UnityPlayer.currentActivity.getApplication())
                .setProductionId(AdSdkBridgeSettings.getProductionId())
                .setLocalDomainConfigPath(AdSdkBridgeSettings.getLocalDomainConfigPath())
                .setLocalUacPath(AdSdkBridgeSettings.getLocalUacPath())
                .setDebug(AdSdkBridgeSettings.isDebug())
                .setShowLog(AdSdkBridgeSettings.isShowLog())
                .setTestMode(AdSdkBridgeSettings.isTestMode())
                .setLuid(AdSdkBridgeSettings.getLuid())
                .setCampaignId(AdSdkBridgeSettings.getCampaignId())
                .setMediaSource(AdSdkBridgeSettings.getMediaSource())
                .setAfStatus(AdSdkBridgeSettings.getAfStatus())
                .setInstallTime(AdSdkBridgeSettings.getInstallTime())
                .setAbTestMap(AdSdkBridgeSettings.getAbTestMap())
                .setForceLocal(AdSdkBridgeSettings.isForceLocal())
                .setStatsAdImpression(AdSdkBridgeSettings.isStatsAdImpression())
                .setEventListener(new IEventListener() {
                    @Override
                    public void sendEvent(String eventName, Bundle bundle) {
                        EventBridge.getInstance().sendEvent(UnityPlayer.currentActivity, eventName, bundle);
                    }

                    @Override
                    public void setEventProperty(String key, String value) {
                        EventBridge.getInstance().setEventProperty(UnityPlayer.currentActivity, key, value);
                    }
                })
                .build();
    }

}
