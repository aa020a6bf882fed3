/*
 * Connects Google Mobile Ads to the SDK's mediation layer. It loads rewarded, interstitial,
 * app-open, banner and native ads, reports each outcome through the inherited notify* methods, and
 * later shows the Google object stored in a ResponseAd. Each load method starts an asynchronous
 * Google load and then reports notifyNetworkRequest. On success it hands over the Google ad
 * object. On failure it posts the error, converted by Utils.convertAdError, to a main-thread
 * handler. Show methods check the stored ad's runtime type, then either attach a
 * FullScreenContentCallback and show in the current activity, or put a view into the caller's
 * container. Splash ads are refused on both load and show.
 */
package com.minovex.adsdk.mediation.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AdmobAdapter extends MediationAdapter implements MediationExtrasReceiver {
    /**
     * Native ad view holders keyed by the hashCode of the container they are shown in. An entry is
     * removed when its container leaves the window.
     */
    private final Map<Integer, NativeBannerViewHolder> mNativeBannerVH = new HashMap<>();
    /**
     * Handler on the main looper, used only to post load-failure reports so they run as a separate
     * main-thread message rather than inside the Google callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = "ADSDK_Adapter.Admob";
    /**
     * Last value passed to muteAd, false until then. initSdk passes it to MobileAds.setAppMuted.
     */
    private boolean isMute;

    /**
     * Starts app-wide MobileAds initialization and reports success from the completion callback,
     * which can arrive after this method returns. appId and params are not read. If initialize or
     * setAppMuted throws at once, the exception is reported to iInitListener as AdapterInitFail
     * carrying its message.
     */
    @Override
    public void initSdk(final Application application, String appId, Map<String, Object> params, final IInitListener iInitListener) {
        try {
            LogUtil.i(TAG, "进入 admob init method ");
            MobileAds.initialize(application, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    LogUtil.i(TAG, "onInitializationComplete initializationStatus =" + initializationStatus);
                    iInitListener.onSuccess();
                }
            });
            // Runs as soon as initialize returns, without waiting for the completion callback.
            MobileAds.setAppMuted(isMute);

        } catch (Exception e) {
            e.printStackTrace();
            iInitListener.onError(AdError.AdapterInitFail.extra(e.getMessage()));
            LogUtil.e(TAG, "init admob exception = " + e.toString());
        }

    }

    /**
     * Names the activity class Google Mobile Ads uses for full-screen ads, so the SDK can
     * recognise that screen as an ad. A new set is built on each call.
     */
    @Override
    public HashSet<String> getAdShowActivitySet() {
        HashSet<String> set = new HashSet<>();
        set.add("com.google.android.gms.ads.AdActivity");
        return set;
    }


    /**
     * Splash is not offered by this adapter. Every splash load fails at once with
     * AdTypeNotSupport, and doShowSplashAd does the same on show.
     */
    @Override
    public void doLoadSplashAd(String adUnitId, final RequestAd requestAd, AdSize adSize) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }


    /**
     * Loads with the application context and a default AdRequest. On success the RewardedAd itself
     * is handed to notifyLoadSuccess and comes back later in doShowRewardedVideoAd. The request id
     * is read from requestAd each time a report is made.
     */
    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd) {
        RewardedAd.load(getApplicationCtx(), adUnitId,
                getAdRequest(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "rewarded video loaded " + adUnitId);
                        }
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), rewardedAd);
                    }

                    @Override
                    public void onAdFailedToLoad(final LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "rewarded video errror " + adUnitId);
                        }
                        // Deferring the error report to a posted main-thread message keeps it out
                        // of the Google callback. The banner, native, interstitial and app-open
                        // loads below use the same pattern.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LogUtil.isShowLog()) {
                                    LogUtil.i(TAG, "admob load reward in next message");
                                }
                                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
                            }
                        });

                    }
                });
        // Reported right after load is started, so it precedes any success or failure report that
        // arrives in a later message.
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "loadRewardedVideoAd adUnitId  : " + adUnitId);
        }

    }

    /**
     * The AdView is built on the application context and sized by Utils.getAdSizeAdaptive();
     * bannerSize is not read. It is registered on requestAd as the loading ad, so destroyLoadingAd
     * can destroy it. This same view is handed over on success and later added to a container by
     * doShowBannerAd.
     */
    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize) {
        final AdView adView = new AdView(getApplicationCtx());
        requestAd.withLoadingAd(adView);
        adView.setAdSize(Utils.getAdSizeAdaptive());

        adView.setAdUnitId(adUnitId);
        // The listener stays attached to the AdView after loading. Opened and impression events
        // that occur while the banner is on screen are therefore reported from here too.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "loadBannerAd onAdClosed when load");
                }
            }

            @Override
            public void onAdFailedToLoad(final LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "loadBannerAd onAdFailedToLoad ");
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "admob load banner in next message");
                        }
                        notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
                    }
                });

            }

            // For banners, an opened ad is what gets reported as a click. onAdClicked below only
            // logs.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "loadBannerAd onAdOpened when load");
                }
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "loadBannerAd onAdLoaded " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), adView);

            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "loadBannerAd onAdClicked when load");
                }

            }

            // Banner impressions are reported as show-received here, because doShowBannerAd only
            // reports that show was called.
            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "onAdImpression when load");
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

        });

        if (LogUtil.isShowLog()) {
            LogUtil.w(TAG, "loadBannerAd adUnitId  : " + adUnitId);
        }
        adView.loadAd(getAdRequest());
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));

    }

    /**
     * The loader delivers the NativeAd through forNativeAd and events through the AdListener. The
     * listener's onAdLoaded only logs, because success is already reported from onNativeAdLoaded.
     * Close, click and impression events keep reaching the notify* methods after the ad is
     * displayed, keyed by the same ad unit id and request id.
     */
    @Override
    public void doLoadNativeAd(final String adUnitId, final RequestAd requestAd) {
        AdLoader adLoader = new AdLoader.Builder(getApplicationCtx(), adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        if (LogUtil.isShowLog()) {
                            // mainThread() is logged to show which thread delivered the native ad.
                            LogUtil.i(TAG, "onNativeAdLoaded:" + adUnitId + "  mainThread : " + mainThread());
                        }
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), nativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "onAdClosed:" + adUnitId);
                        }
                        notifyAdClose(adUnitId, getAdRequestId(requestAd));
                    }

                    @Override
                    public void onAdFailedToLoad(final LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "onAdFailedToLoad:" + adError.getMessage());
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LogUtil.isShowLog()) {
                                    LogUtil.i(TAG, "admob load native in next message");
                                }
                                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
                            }
                        });

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "onAdOpened:" + adUnitId);
                        }

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "onAdLoaded:" + adUnitId);
                        }

                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "onAdClicked:" + adUnitId);
                        }
                        notifyAdClick(adUnitId, getAdRequestId(requestAd));

                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "onAdImpression:" + adUnitId);
                        }
                        notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);

                    }
                }).build();


        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "loadNativeAd adUnitId : " + adUnitId);
        }
        adLoader.loadAd(getAdRequest());
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));

    }

    /**
     * Same load flow as the rewarded ad. When logging is on, the mediation adapter class from
     * ResponseInfo is logged, or "unKown" when no response info exists.
     */
    @Override
    public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
        if (LogUtil.isShowLog()) {
            LogUtil.w(TAG, "loadInterstitialAd load  adUnitId : " + adUnitId);
        }
        InterstitialAd.load(getApplicationCtx(), adUnitId, getAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        if (LogUtil.isShowLog()) {
                            ResponseInfo info = interstitialAd.getResponseInfo();
                            LogUtil.w(TAG, "interstitial onLoaded " + adUnitId + "   mediation class: "
                                    + (info != null ? info.getMediationAdapterClassName() : "unKown"));

                        }
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(final LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        if (LogUtil.isShowLog()) {
                            LogUtil.w(TAG, "onAdFailedToLoad when load : " + adError.getMessage());
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LogUtil.isShowLog()) {
                                    LogUtil.i(TAG, "admob load inter in next message");
                                }
                                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
                            }
                        });
                    }

                });

        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    /**
     * Requests a portrait app-open ad. The AppOpenAd object is handed over unchanged for
     * doShowAppOpenAd.
     */
    @Override
    public void doLoadAppOpenAd(final String adUnitId, final RequestAd requestAd) {
        if (LogUtil.isShowLog()) {
            LogUtil.w(TAG, "AppOpenAd : start load");
        }
        AppOpenAd.load(getApplicationCtx(), adUnitId,
                getAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdLoaded(AppOpenAd appOpenAd) {
                        super.onAdLoaded(appOpenAd);
                        if (LogUtil.isShowLog()) {
                            LogUtil.w(TAG, "AppOpenAd : onAdLoaded");
                        }
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), appOpenAd);
                    }

                    @Override
                    public void onAdFailedToLoad(final LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        if (LogUtil.isShowLog()) {
                            LogUtil.w(TAG, "AppOpenAd onAdFailedToLoad when load : " + adError.getMessage());
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LogUtil.isShowLog()) {
                                    LogUtil.i(TAG, "admob load appOpen in next message");
                                }
                                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
                            }
                        });

                    }

                });

        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }


    /**
     * Checks run in order: current activity, then stored ad, then ad type. Each failure reports
     * AdShowFail with its own message and shows nothing. The callback is set before show() so that
     * no full-screen event is missed. notifyCallAdShow(false) records that show was requested; the
     * actual display is reported by onAdShowedFullScreenContent with true.
     */
    @Override
    protected void doShowRewardedVideoAd(final String adUnitId, final ResponseAd responseAd) {
        Activity activity = getCurActivity();
        if (activity == null) {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
            return;
        }
        final Object ad = responseAd.getAd();
        if (ad == null) {
            LogUtil.i(TAG, "Rewarded show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("admob：responseAd.getAd() is null"));
            return;
        }
        if (ad instanceof RewardedAd) {
            RewardedAd rewardedAd = (RewardedAd) ad;
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "onRewardedAdClosed: " + adUnitId);
                    }
                    notifyAdClose(adUnitId, getAdRequestId(responseAd));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "onRewardedAdFailedToShow: " + adUnitId);
                    }
                    // The message joins code and text directly. For example, code 3 with message
                    // "x" gives "Admob:errorCode=:3msg : x".
                    int errorCode = adError.getCode();
                    String errorMsg = adError.getMessage();
                    notifyShowError(adUnitId, AdError.AdShowFail.extra("Admob:errorCode=:" + errorCode + "msg : " + errorMsg));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "onRewardedAdOpened: " + adUnitId);
                    }
                    notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
                }

            });
            // Completion is reported only when Google grants the reward. A dismissal without a
            // reward produces only notifyAdClose.
            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "onUserEarnedReward: " + adUnitId);
                    }
                    notifyRewardedVideoCompleted(adUnitId, getAdRequestId(responseAd));
                }
            });
            // Reported as soon as show() returns, whatever the callbacks above report later.
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);

        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("msg : ad not instanceof RewardedAd"));
        }
    }

    /**
     * Same guard order and reporting as the rewarded show, without a reward listener. The logs in
     * these callbacks are written whether or not isShowLog is on.
     */
    @Override
    protected void doShowInterstitialAd(final String adUnitId, final ResponseAd responseAd) {
        Activity activity = getCurActivity();
        if (activity == null) {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
            return;
        }
        final Object ad = responseAd.getAd();
        if (ad == null) {
            LogUtil.i(TAG, "Interstitial show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("admob：responseAd.getAd() is null"));
            return;
        }
        if (ad instanceof InterstitialAd) {
            final InterstitialAd interstitialAd = (InterstitialAd) ad;
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    LogUtil.i(TAG, "Interstitial show fail：Admob:errorCode=" + adError.getCode() + "msg : " + adError.getMessage());
                    notifyShowError(adUnitId, AdError.AdShowFail.extra("Admob:errorCode=" + adError.getCode() + "msg : " + adError.getMessage()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    ResponseInfo info = interstitialAd.getResponseInfo();
                    LogUtil.w(TAG, "onAdOpened when load mediation class  " + (info != null ? info.getMediationAdapterClassName() : "unKown"));
                    notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    LogUtil.w(TAG, "onAdClosed when load");
                    notifyAdClose(adUnitId, getAdRequestId(responseAd));
                }

                // Impressions pass through with no report. Show-received comes from
                // onAdShowedFullScreenContent.
                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });
            interstitialAd.show(activity);
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);

        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("msg : ad not instanceof InterstitialAd"));
        }
    }

    /**
     * Same pattern as the interstitial show. The "show success" log is written once show()
     * returns, before any callback confirms the ad is on screen.
     */
    @Override
    protected void doShowAppOpenAd(final String adUnitId, final ResponseAd responseAd) {
        Activity activity = getCurActivity();
        if (activity == null) {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
            return;
        }
        final Object ad = responseAd.getAd();
        if (ad == null) {
            LogUtil.i(TAG, "AppOpenAd show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("admob：responseAd.getAd() is null"));
            return;
        }
        if (ad instanceof AppOpenAd) {
            AppOpenAd appOpenAd = (AppOpenAd) ad;
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    notifyShowError(adUnitId, AdError.AdShowFail.extra("Admob:errorCode=" + adError.getCode() + "msg : " + adError.getMessage()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    notifyAdClose(adUnitId, getAdRequestId(responseAd));
                }
            });

            appOpenAd.show(activity);
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "AppOpenAd show success");
            }
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("msg : ad not instanceof AppOpenAd"));
        }
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup parent) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }


    /**
     * Needs no activity, since the banner is placed into the caller's container. The parent is
     * made visible, cleared, and given the AdView centred with wrap_content size.
     */
    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup parent) {
        Object ad = responseAd.getAd();
        if (ad == null) {
            LogUtil.i(TAG, "Banner show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("admob：responseAd.getAd() is null"));
            return;
        }
        if (ad instanceof AdView) {
            AdView adView = (AdView) ad;
            if (parent.getVisibility() != View.VISIBLE) {
                parent.setVisibility(View.VISIBLE);
            }
            parent.removeAllViews();
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // A view can have only one parent. Clearing the old container lets the same AdView be
            // added here, for example when a banner moves to a second container; every other child
            // of that old container is removed too.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeAllViews();
            }
            parent.addView(adView, bannerParams);
            // Only the show call is reported here. Show-received comes from the impression event
            // in the banner's load listener.
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);

            if (LogUtil.isShowLog()) {
                LogUtil.w(TAG, "showBannerAd " + adUnitId);
            }


        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("msg : ad not instanceof AdView"));
        }
    }


    /**
     * Reuses or inflates a view holder for this container, fills its asset views from the
     * NativeAd, registers the ad on the NativeAdView, and replaces the container's content with
     * that view. No activity is needed.
     */
    @Override
    protected void doShowNativeAd(final String adUnitId, ResponseAd responseAd,
                                  final ViewGroup parent, int layoutResId) {
        final Object ad = responseAd.getAd();
        if (ad == null) {
            LogUtil.i(TAG, "Native show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("admob：responseAd.getAd() is null"));
            return;
        }
        if (ad instanceof NativeAd) {
            NativeAd nativeAd = (NativeAd) ad;
            Context context = parent.getContext();
            NativeBannerViewHolder viewHolder = null;
            // Holders are cached per parent.hashCode(), so repeated shows into the same container
            // reuse one inflated layout, and layoutResId only takes effect the first time a parent
            // is seen.
            if (mNativeBannerVH.containsKey(parent.hashCode())) {
                viewHolder = mNativeBannerVH.get(parent.hashCode());
            }
            if (viewHolder == null) {
                // A null holder from a stale key also lands here, so the entry is rebuilt and
                // overwritten.
                viewHolder = ViewGenerator.generateNativeBannerVH(context, layoutResId);
                // Captured as a final local so the detach listener removes the exact key it was
                // registered with.
                final int parentKey = parent.hashCode();
                mNativeBannerVH.put(parentKey, viewHolder);
                // A container that leaves its window (its screen closes) takes its holder along.
                parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // Removing itself stops the listener from running twice. After the entry
                        // is dropped, the next show into this container inflates a fresh holder
                        // and adds a new listener.
                        v.removeOnAttachStateChangeListener(this);
                        mNativeBannerVH.remove(parentKey);
                    }
                });
            }
            // The cached ad view may still sit in this or another container from an earlier show.
            // It is detached first because a view cannot have two parents.
            if (viewHolder.mNativeAdView.getParent() != null) {
                ((ViewGroup) viewHolder.mNativeAdView.getParent()).removeAllViews();
            }
            // The media view is used without a null check, so the inflated layout must provide
            // one. Icon, title, body and button are each skipped when the holder lacks them; the
            // icon is also skipped when the ad has none.
            viewHolder.mMediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            if (viewHolder.mIconImg != null && nativeAd.getIcon() != null) {
                viewHolder.mNativeAdView.setIconView(viewHolder.mIconImg);
                viewHolder.mIconImg.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
            if (viewHolder.mTitleTv != null) {
                viewHolder.mNativeAdView.setHeadlineView(viewHolder.mTitleTv);
                viewHolder.mTitleTv.setText(nativeAd.getHeadline());
            }
            if (viewHolder.mDescTv != null) {
                viewHolder.mNativeAdView.setBodyView(viewHolder.mDescTv);
                viewHolder.mDescTv.setText(nativeAd.getBody());
            }
            if (viewHolder.mActionBtn != null) {
                viewHolder.mNativeAdView.setCallToActionView(viewHolder.mActionBtn);
                viewHolder.mActionBtn.setText(nativeAd.getCallToAction());
            }
            viewHolder.mNativeAdView.setMediaView(viewHolder.mMediaView);
            // Called after every asset view is assigned, so the NativeAdView links the ad to those
            // views.
            viewHolder.mNativeAdView.setNativeAd(nativeAd);
            parent.setVisibility(View.VISIBLE);
            parent.removeAllViews();
            parent.addView(viewHolder.mNativeAdView);
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "showNativeAd adUnitId : " + adUnitId + " parent hashcode : " + parent.hashCode());

            }

        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("msg : ad not instanceof NativeAd"));
        }
    }

    /**
     * Only doLoadBannerAd stores a loading AdView, through withLoadingAd, so other ad types need
     * nothing here. A null request is ignored.
     */
    @Override
    public void destroyLoadingAd(RequestAd ad) {
        if (ad == null) {
            return;
        }
        if (ad.getLoadingAd() instanceof AdView) {
            ((AdView) ad.getLoadingAd()).destroy();
        }
    }

    /**
     * Destroys banner views and native ads. Rewarded, interstitial and app-open objects are not
     * touched, and a null ad is ignored.
     */
    @Override
    public void destroy(ResponseAd ad) {
        if (ad == null) {
            return;
        }
        if (ad.getAd() instanceof AdView) {
            ((AdView) ad.getAd()).destroy();
        } else if (ad.getAd() instanceof NativeAd) {
            ((NativeAd) ad.getAd()).destroy();
        }
    }

    /**
     * Looks up the inherited mCacheMaps by ad unit id. It returns false when there is no entry,
     * otherwise true while that entry is not expired.
     */
    @Override
    public boolean isValid(String adUnitId) {
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        return !mCacheMaps.get(adUnitId).isExpired();
    }

    /**
     * Fixed string reported as this adapter's platform version; it is not read from the Google
     * library at run time.
     */
    @Override
    public String getPlatformVersion() {
        return "21.2.0.41400";
    }

    @Override
    public String getPlatform() {
        return Platform.ADMOB.getName();
    }

    /**
     * Delegates to the base class first, then keeps and applies the new value.
     */
    @Override
    public void muteAd(boolean mute) {
        // Applied at once, and stored so that a later initSdk passes it to MobileAds.setAppMuted.
        super.muteAd(mute);
        this.isMute = mute;
        MobileAds.setAppMuted(mute);
    }

    /**
     * Builds a new default request for each load, with no extras, keywords or targeting set.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

}
