/*
 * Connects the mediation framework's MediationAdapter hooks to the Unity Ads SDK, handling only
 * rewarded video and interstitial ads; splash, banner and native requests are answered at once
 * with AdTypeNotSupport. initSdk sets consent through Utils and initializes Unity Ads unless it is
 * already running, reporting the result to the IInitListener. The load methods call UnityAds.load
 * and turn its callbacks into notifyLoadSuccess or notifyLoadError. The show methods need the
 * current Activity and turn Unity's show callbacks into the framework's show, click, reward and
 * close notifications. Each callback looks up the request id again through getAdRequestId on the
 * RequestAd or ResponseAd captured when the load or show began.
 */
package com.minovex.adsdk.mediation.unity;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.ExecutorUtils;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerView;

import java.util.HashSet;
import java.util.Map;

/**
 * Unity Ads keeps loaded ads inside its own SDK and refers to them by placement id, so this
 * adapter holds no ad objects of its own for rewarded or interstitial ads.
 */
public class UnityAdapter extends MediationAdapter {

    private static final String TAG = "ADSDK_Adapter.Unity";

    @Override
    public HashSet<String> getAdShowActivitySet() {

        // Fully qualified names of the Unity Ads activities that present an ad; a new set is built
        // on each call, so a caller can change the returned set without affecting later calls.
        HashSet<String> set = new HashSet<>();

        set.add("com.unity3d.services.ads.adunit.AdUnitActivity");
        set.add("com.unity3d.services.ads.adunit.AdUnitTransparentActivity");
        set.add("com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity");
        set.add("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity");

        return set;
    }

    @Override
    public void initSdk(Application application, String mediaId, Map<String, Object> initParams, IInitListener initListener) {

        LogUtil.i(TAG, "unity start init");

        // Consent is handed to ExecutorUtils instead of being set inline, and both calls read the
        // application from AppStatus rather than from the application parameter.
        ExecutorUtils.runExecutorService(new Runnable() {
            @Override
            public void run() {
                Utils.setGDPRConsent(AppStatus.getInstance().getApplication());
                Utils.setCCPAConsent(AppStatus.getInstance().getApplication());
            }
        });

        // If Unity Ads already reports itself initialized, success is reported immediately and
        // initialize is not called again, so repeated initSdk calls do not start a second
        // initialization.
        if (UnityAds.isInitialized()) {

            initListener.onSuccess();

        } else UnityAds.initialize(application, mediaId, BaseMinovexAd.isTestMode(), new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {

                LogUtil.i(TAG, "unity init success");

                initListener.onSuccess();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "unity init fail：" + message);
                }

                // Unity's failure message is attached to AdapterInitFail through extra, so the
                // listener receives Unity's reason along with the framework error.
                initListener.onError(AdError.AdapterInitFail.extra(message));
            }
        });
    }

    @Override
    public String getPlatform() {
        return Platform.UNITY.getName();
    }

    @Override
    public String getPlatformVersion() {
        return "4.0.1.41401";
    }

    /**
     * notifyNetworkRequest runs right after UnityAds.load returns, without waiting for either load
     * callback, so the framework learns of the request even while the load is still pending.
     */
    @Override
    public void doLoadRewardedVideoAd(final String adPlacementId, final RequestAd requestAd) {

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG,"doLoadRewardedVideoAd：" + adPlacementId);
        }

        UnityAds.load(adPlacementId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG,"doLoadRewardedVideoAd onUnityAdsAdLoaded：" + adPlacementId);
                }

                // Because Unity holds the loaded ad itself, a placeholder Object stands in as the
                // ad; a later show goes through UnityAds.show with the placement id and never uses
                // this object.
                notifyLoadSuccess(adPlacementId, getAdRequestId(requestAd), new Object());
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd onUnityAdsFailedToLoad：" + adPlacementId);
                }

                // Utils.convertAdError maps Unity's load error and message onto the framework's
                // AdError before the failure is reported.
                notifyLoadError(adPlacementId, getAdRequestId(requestAd), Utils.convertAdError(error, message));
            }
        });

        notifyNetworkRequest(adPlacementId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadSplashAd(String adPlacementId, RequestAd requestAd, AdSize adSize) {

        LogUtil.e(TAG, "not support splash ad");

        notifyLoadError(adPlacementId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(String adPlacementId, RequestAd requestAd, BannerSize bannerSize) {
        // Banners are rejected like splash and native ads, but without the error log those two
        // write.
        notifyLoadError(adPlacementId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadNativeAd(String adPlacementId, RequestAd requestAd) {

        LogUtil.e(TAG, "not support native ad");

        notifyLoadError(adPlacementId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    /**
     * Follows the same load flow as the rewarded path; only the log text differs, so logs show
     * which ad type a load belonged to.
     */
    @Override
    public void doLoadInterstitialAd(final String adPlacementId, final RequestAd requestAd) {

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG,"doLoadInterstitialAd：" + adPlacementId);
        }

        UnityAds.load(adPlacementId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG,"doLoadInterstitialAd onUnityAdsAdLoaded：" + adPlacementId);
                }

                notifyLoadSuccess(adPlacementId, getAdRequestId(requestAd), new Object());
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd onUnityAdsFailedToLoad：" + adPlacementId);
                }

                notifyLoadError(adPlacementId, getAdRequestId(requestAd), Utils.convertAdError(error, message));
            }
        });

        notifyNetworkRequest(adPlacementId, getAdRequestId(requestAd));
    }

    @Override
    protected void doShowRewardedVideoAd(final String adPlacementId, final ResponseAd responseAd) {

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG,"doShowRewardedVideoAd：" + adPlacementId);
        }

        // The ad is shown in whatever Activity getCurActivity returns at the moment of the call.
        final Activity curActivity = getCurActivity();

        if (curActivity == null) {

            // Without an Activity, Unity cannot present the ad, so the show fails here with no
            // listener registered and no close notification.
            notifyShowError(adPlacementId, AdError.AdShowFail.extra("activity is null"));
            return;
        }

        UnityAds.show(curActivity, adPlacementId,  new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowRewardedVideoAd onUnityAdsShowFailure：" + adPlacementId
                            + " ,errorCode=" + error + " msg :" + message);
                }

                // After a show failure both an error and a close are sent, so the framework's show
                // lifecycle still ends even though nothing appeared on screen.
                notifyShowError(adPlacementId, AdError.AdShowFail.extra("Unity:errorCode=" + error + " msg :" + message));

                // The close uses the placementId from Unity's callback, while the error above uses
                // the captured adPlacementId.
                notifyAdClose(placementId, getAdRequestId(responseAd));
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowRewardedVideoAd onUnityAdsShowStart：" + adPlacementId);
                }

                // The final argument here is true, while the notifyCallAdShow call after
                // UnityAds.show passes false.
                notifyAdShowReceived(adPlacementId, getAdRequestId(responseAd), true);
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowRewardedVideoAd onUnityAdsShowClick：" + adPlacementId);
                }

                notifyAdClick(adPlacementId, getAdRequestId(responseAd));
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowRewardedVideoAd onUnityAdsShowComplete："
                            + adPlacementId + " , state：" + state);
                }

                // Only the COMPLETED state grants the reward. For example, a user who skips gets a
                // non-COMPLETED state and only notifyAdClose runs. When the ad completes, the
                // reward is sent before the close so listeners see the reward while the ad is
                // still open.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {

                    notifyRewardedVideoCompleted(placementId, getAdRequestId(responseAd));

                    notifyAdClose(placementId, getAdRequestId(responseAd));

                } else {

                    notifyAdClose(placementId, getAdRequestId(responseAd));
                }
            }
        });

        // Sent as soon as UnityAds.show has been called, independent of whether the show callbacks
        // have run yet.
        notifyCallAdShow(adPlacementId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowSplashAd(String adPlacementId, ResponseAd responseAd, ViewGroup container) {

        LogUtil.e(TAG, "not support splash ad");

        notifyShowError(adPlacementId, AdError.AdTypeNotSupport);
    }

    /**
     * Same show flow as the rewarded path, but without a reward step.
     */
    @Override
    protected void doShowInterstitialAd(final String adPlacementId, final ResponseAd responseAd) {

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG,"doShowInterstitialAd：" + adPlacementId);
        }

        final Activity curActivity = getCurActivity();

        if (curActivity == null) {

            notifyShowError(adPlacementId, AdError.AdShowFail.extra("activity is null"));
            return;
        }

        UnityAds.show(curActivity, adPlacementId,  new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowInterstitialAd onUnityAdsShowFailure：" + adPlacementId
                            + " ,errorCode=" + error + " msg :" + message);
                }

                notifyShowError(adPlacementId, AdError.AdShowFail.extra("Unity:errorCode=" + error + " msg :" + message));

                notifyAdClose(placementId, getAdRequestId(responseAd));
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowInterstitialAd onUnityAdsShowStart：" + adPlacementId);
                }

                notifyAdShowReceived(adPlacementId, getAdRequestId(responseAd), true);
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowInterstitialAd onUnityAdsShowClick：" + adPlacementId);
                }

                notifyAdClick(adPlacementId, getAdRequestId(responseAd));
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doShowInterstitialAd onUnityAdsShowComplete："
                            + adPlacementId + " , state：" + state);
                }

                // Every completion state, whether the ad finished or was skipped, leads only to a
                // close notification.
                notifyAdClose(placementId, getAdRequestId(responseAd));
            }
        });

        notifyCallAdShow(adPlacementId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowBannerAd(String adPlacementId, ResponseAd responseAd, ViewGroup container) {
        notifyShowError(adPlacementId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowNativeAd(String adPlacementId, ResponseAd responseAd, ViewGroup container, int templateId) {

        LogUtil.e(TAG, "not support native ad");

        notifyShowError(adPlacementId, AdError.AdTypeNotSupport);
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {

        // A null request is ignored so the caller does not need its own null check.
        if (requestAd == null) return;

        Object ad = requestAd.getLoadingAd();

        // Only a BannerView has a destroy call here; the placeholder Object stored for loaded
        // rewarded and interstitial ads is not a BannerView, so nothing happens for those ads.
        if (ad instanceof BannerView) {
            ((BannerView) ad).destroy();
        }
    }

    @Override
    public void destroy(ResponseAd responseAd) {

        if (responseAd == null) return;

        Object ad = responseAd.getAd();

        // Applies the same BannerView check as destroyLoadingAd, but to the ad held by the
        // response instead of the loading ad.
        if (ad instanceof BannerView) {
            ((BannerView) ad).destroy();
        }
    }

    @Override
    public boolean isValid(String adPlacementId) {

        // A placement counts as valid only when mCacheMaps has an entry for it and that entry is
        // not expired; an unknown placement returns false before any lookup.
        if (!mCacheMaps.containsKey(adPlacementId)) return false;

        return !mCacheMaps.get(adPlacementId).isExpired();
    }
}
