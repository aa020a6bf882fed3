/*
 * Connects the Audience Network SDK to the mediation framework's BidderMediationAdapter contract.
 * It initializes the SDK, loads rewarded, interstitial, banner and native ads either directly or
 * through the bidding wrappers, shows cached ads, and reports whether they are still valid. Each
 * load method builds the ad object, registers it on the RequestAd with withLoadingAd, starts the
 * load and reports a network or bid request. SDK listener callbacks then become notify* calls
 * keyed by ad unit id and request id. Each show method casts the cached ResponseAd's ad back to
 * the type its matching load stored, so loads and shows must pair by ad type. mAppId is set in
 * initSdk and copied into every bidder wrapper, so initSdk has to run before any bidder load.
 */
package com.minovex.adsdk.mediation.facebook;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BidderMediationAdapter;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.AdsdkUIUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.mediation.facebook.biddering.FacebookBidderInterstitial;
import com.minovex.adsdk.mediation.facebook.biddering.FacebookBidderNative;
import com.minovex.adsdk.mediation.facebook.biddering.FacebookBidderRewarded;
import com.minovex.adsdk.mediation.facebook.biddering.InterstitialBidderAdListener;
import com.minovex.adsdk.mediation.facebook.biddering.NativeBidderAdListener;
import com.minovex.adsdk.mediation.facebook.biddering.RewardedBidderListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adapter for one ad network. The notify* calls, getAdRequestId, getApplicationCtx and the
 * mCacheMaps cache used in isValid all come from BidderMediationAdapter.
 */
public class FacebookAdapter extends BidderMediationAdapter {

    public static final String TAG = "ADSDK_Adapter.Facebook";
    /**
     * App key given to initSdk. It stays null until initSdk runs and is handed to each bidder
     * wrapper through setAppId.
     */
    private String mAppId;

    @Override
    public void initSdk(final Application application, String appKey, Map<String, Object> config,
                        final IInitListener initListener) {
        // The key is stored before initialization starts, so it is already set even if SDK
        // initialization later fails.
        mAppId = appKey;
        initFacebook(application, initListener);

        // BiddingKit is initialized right after the SDK init request is issued. It does not wait
        // for the asynchronous InitListener result.
        BiddingKit.init(application);
    }

    private void initFacebook(final Application application, final IInitListener iInitListener) {
        // On an already initialized SDK the listener succeeds at once and the method returns, so
        // test devices and settings are applied only on the first initialization.
        if (AudienceNetworkAds.isInitialized(application)) {
            iInitListener.onSuccess();
            LogUtil.i(TAG, "facebook already init");
            return;
        }
        Utils.addTestDevice();
        // Data processing options are set to an empty array before initialize() is called, so they
        // are in place for that initialization.
        AdSettings.setDataProcessingOptions(new String[] {});
        // The result arrives asynchronously. Success calls onSuccess, and failure calls onError
        // with AdapterInitFail carrying the SDK's message.
        AudienceNetworkAds.buildInitSettings(application).withInitListener(new AudienceNetworkAds.InitListener() {
            @Override
            public void onInitialized(AudienceNetworkAds.InitResult initResult) {
                if (initResult.isSuccess()) {
                    iInitListener.onSuccess();
                    LogUtil.i(TAG, "init success");
                } else {
                    iInitListener.onError(AdError.AdapterInitFail.extra(initResult.getMessage()));
                    LogUtil.w(TAG, "init fail: " + initResult.getMessage());
                }
            }
        }).initialize();
    }

    @Override
    public HashSet<String> getAdShowActivitySet() {
        // Builds a new set on each call, holding the one activity class name the Audience Network
        // SDK uses for full-screen ads.
        HashSet<String> set = new HashSet<>();
        set.add("com.facebook.ads.AudienceNetworkActivity");
        return set;
    }

    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd) {
        // Built with the application context, not an activity, so the ad object does not hold a
        // reference to a screen.
        final RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(getApplicationCtx(), adUnitId);
        RewardedVideoAdExtendedListener rewardedListener = new RewardedVideoAdExtendedListener() {
            @Override
            public void onRewardedVideoActivityDestroyed() {
                // When the reward activity is destroyed, the same instance is reloaded with the
                // no-argument loadAd. No notifyNetworkRequest is sent for this reload.
                LogUtil.w(TAG, "reward onRewardedVideoActivityDestroyed adUnitId :" + adUnitId);
                rewardedVideoAd.loadAd();
            }

            @Override
            public void onRewardedVideoCompleted() {
                LogUtil.w(TAG, "reward onRewardedVideoCompleted  adUnitId : " + adUnitId);
                // Completion is reported separately from close. A viewer who closes early produces
                // onRewardedVideoClosed without this call.
                notifyRewardedVideoCompleted(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                LogUtil.w(TAG, "reward onLoggingImpression  adUnitId :" + adUnitId);
                // An impression logged by the SDK is what counts as the ad being shown, not the
                // show() call.
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

            @Override
            public void onRewardedVideoClosed() {
                LogUtil.w(TAG, "reward onRewardedVideoClosed adUnitId : " + adUnitId);
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                LogUtil.w(TAG, "reward onError adUnitId : " + adUnitId + "  error : " + adError.getErrorMessage()
                        + "  code : " + adError.getErrorCode());
                // SDK errors are translated into the framework's AdError by Utils.convertAdError
                // before being reported.
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtil.w(TAG, "reward onAdLoaded adUnitId : " + adUnitId);
                // The SDK object itself becomes the loaded ad. doShowRewardedVideoAd and isValid
                // later cast it back to RewardedVideoAd.
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), rewardedVideoAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                LogUtil.w(TAG, "reward onAdClicked adUnitId : " + adUnitId);
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }
        };
        // The ad is registered on the request before loadAd, so destroyLoadingAd can reach it
        // while the load is still pending.
        requestAd.withLoadingAd(rewardedVideoAd);
        RewardedVideoAd.RewardedVideoLoadAdConfig adConfig =
                rewardedVideoAd.buildLoadAdConfig().withAdListener(rewardedListener).build();
        rewardedVideoAd.loadAd(adConfig);
        // The request is reported right after loadAd returns. Load callbacks arrive later through
        // the listener.
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize) {
        // Facebook 没有开屏广告
        LogUtil.e(TAG, "not support splash ad");
        // Splash requests fail at once with AdTypeNotSupport, and no SDK object is created.
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize) {
        // The framework's BannerSize is mapped to an SDK size by Utils.getAdSize.
        final AdView adView = new AdView(getApplicationCtx(), adUnitId, Utils.getAdSize(bannerSize));
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                LogUtil.w(TAG, "banner onError adUnitId : " + adUnitId + "  error : " + adError.getErrorMessage()
                        + "  code : " + adError.getErrorCode());
                // A failed banner view is destroyed before the error is reported. The request
                // still holds it through withLoadingAd.
                adView.destroy();
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                LogUtil.i(TAG, "bannerAd onAdLoaded adUnitId: " + adUnitId);
                // The AdView is the loaded ad, and doShowBannerAd later attaches it directly to
                // the container.
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                LogUtil.i(TAG, "bannerAd onAdClicked adUnitId: " + adUnitId);
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                LogUtil.i(TAG, "bannerAd onLoggingImpression adUnitId: " + adUnitId);
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }
        };
        requestAd.withLoadingAd(adView);
        AdView.AdViewLoadConfigBuilder builder = adView.buildLoadAdConfig().withAdListener(adListener);
        AdView.AdViewLoadConfig config = builder.build();
        adView.loadAd(config);
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
        final InterstitialAd interstitialAd = new InterstitialAd(getApplicationCtx(), adUnitId);

        // Unlike the rewarded and banner listeners, this one writes no log lines.
        InterstitialAdListener interstitialAdListener =new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), interstitialAd);
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

            // Display is not reported. Show accounting comes from onLoggingImpression.
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Dismissal is the only close signal for a direct interstitial.
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }
        };
        requestAd.withLoadingAd(interstitialAd);
        InterstitialAd.InterstitialLoadAdConfig adConfig =
                interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build();
        interstitialAd.loadAd(adConfig);
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadNativeAd(final String adUnitId, final RequestAd requestAd) {
        final NativeAd nativeAd = new NativeAd(getApplicationCtx(), adUnitId);
        NativeAdListener nativeAdListener = new NativeAdListener() {
            // Media download is ignored. Success is reported on onAdLoaded, whether or not media
            // has finished downloading.
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // The isShowLog check skips building the message string when logging is off.
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "nativeAd load Fail: " + adUnitId + ":" + adError.getErrorCode() + ':'
                            + adError.getErrorMessage());
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.convertAdError(adError));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The NativeAd is cached as the loaded ad. doShowNativeAd later binds it to an
                // inflated layout through commonShowNativeAd.
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }
        };
        requestAd.withLoadingAd(nativeAd);
        NativeAd.NativeAdLoadConfigBuilder nativeAdLoadConfig = nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener);
        nativeAd.loadAd(nativeAdLoadConfig.build());
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    /**
     * The bidder wrapper is configured with app id and ad unit, and the listener is attached
     * before the waterfall is built and the token task starts. Callbacks therefore find the
     * listener in place.
     */
    @Override
    public void doLoadBidderInterstitialAd(final String adUnitId, final RequestAd requestAd,
                                           final Adapter.IAdLoadListener adLoadListener, JSONObject jsonObject) {

        final FacebookBidderInterstitial bidderInterstitial = new FacebookBidderInterstitial();
        bidderInterstitial.setAppId(mAppId);
        bidderInterstitial.setAdUnitId(adUnitId);

        InterstitialBidderAdListener interstitialAdListener = new InterstitialBidderAdListener() {
            @Override
            public void onAdLoaded() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd onAdLoaded adUnitId: " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), bidderInterstitial);
            }

            @Override
            public void onError(com.minovex.adsdk.common.util.AdError adError) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd onError adUnitId : " + adUnitId + "  error : "
                            + adError.getMsg());
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), adError);
            }

            @Override
            public void onAdClicked() {
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd onLoggingImpression adUnitId: " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

            @Override
            public void bidderTokenLoadSuccess(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd bidderTokenLoadSuccess adUnitId: " + adUnitId);
                }
                // Token success is reported with the request id. Bid load success below is
                // reported with only the ad unit id and the JSON.
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), jsonObject);
            }

            @Override
            public void bidderLoadSuccess(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd bidderLoadSuccess adUnitId: " + adUnitId);
                }
                notifyBidLoadSuccess(adUnitId, jsonObject);
            }

            // Bidder show events are only logged here. Nothing is forwarded to the framework.
            @Override
            public void biddershow(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd biddershow adUnitId: " + adUnitId);
                }
            }

            // Display is only logged. Show accounting comes from onLoggingImpression.
            @Override
            public void onInterstitialDisplayed() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd onInterstitialDisplayed adUnitId: " + adUnitId);
                }
            }

            @Override
            public void onInterstitialDismissed() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder interstitialAd onInterstitialDismissed adUnitId: " + adUnitId);
                }
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }
        };
        bidderInterstitial.setAdListener(interstitialAdListener);

        requestAd.withLoadingAd(bidderInterstitial);

        // The waterfall is built from the server JSON first. The bid token task then starts the
        // bidding, and the bid request is reported after both calls return.
        bidderInterstitial.createBidderingWaterfall(adUnitId, jsonObject);
        bidderInterstitial.executeBidTokenTask();
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadBidderRewardedAd(final String adUnitId, final RequestAd requestAd,
                                       final Adapter.IAdLoadListener adLoadListener,
                                       JSONObject jsonObject) {
        // Same flow as the bidder interstitial, except the waterfall is built before the listener
        // is attached. The token task still starts only after both.
        final FacebookBidderRewarded bidderRewarded = new FacebookBidderRewarded();
        bidderRewarded.setAppId(mAppId);
        bidderRewarded.setAdUnitId(adUnitId);
        bidderRewarded.createBidderingWaterfall(adUnitId, jsonObject);

        RewardedBidderListener adListener = new RewardedBidderListener() {
            @Override
            public void onAdLoaded() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward onAdLoaded adUnitId : " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), bidderRewarded);
            }

            @Override
            public void onError(com.minovex.adsdk.common.util.AdError adError) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward onError adUnitId : " + adUnitId + "  error : " + adError.getMsg());
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), adError);
            }

            @Override
            public void onAdClicked() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward onAdClicked adUnitId : " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward onLoggingImpression adUnitId : " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

            @Override
            public void bidderTokenLoadSuccess(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward bidderTokenLoadSuccess adUnitId : " + adUnitId);
                }
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), jsonObject);
            }

            @Override
            public void bidderLoadSuccess(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward bidderLoadSuccess adUnitId : " + adUnitId);
                }
                notifyBidLoadSuccess(adUnitId, jsonObject);
            }

            // Bidder show events for rewarded ads are ignored.
            @Override
            public void biddershow(JSONObject jsonObject) {

            }

            @Override
            public void onRewardedVideoCompleted() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward onRewardedVideoCompleted adUnitId : " + adUnitId);
                }
                // Completion is forwarded separately from close, as in the direct rewarded path.
                notifyRewardedVideoCompleted(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onRewardedVideoClosed() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder reward onRewardedVideoClosed adUnitId : " + adUnitId);
                }
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }
        };
        bidderRewarded.setAdListener(adListener);

        requestAd.withLoadingAd(bidderRewarded);

        bidderRewarded.executeBidTokenTask();
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    protected void doShowBidRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        // The cast requires that the cached ad came from doLoadBidderRewardedAd. Any other type
        // throws ClassCastException.
        FacebookBidderRewarded bidderRewarded = (FacebookBidderRewarded) responseAd.getAd();
        bidderRewarded.showBidderRewarded(adUnitId);
        // BiddingKit is notified after show is called, then the framework is told a show was
        // requested.
        bidderRewarded.notifyBiddingKit(adUnitId);
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowBidInterstitialAd(String adUnitId, ResponseAd responseAd) {
        FacebookBidderInterstitial bidderInterstitial = (FacebookBidderInterstitial) responseAd.getAd();
        // The order matches the rewarded bidder: show, then BiddingKit notification, then
        // notifyCallAdShow.
        bidderInterstitial.showBidderInterstitial(adUnitId);
        bidderInterstitial.notifyBiddingKit(adUnitId);
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowBidBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        // Bid banners are not supported, so the show fails through notifyShowError with no request
        // id.
        LogUtil.e(TAG, "not support bid banner ad");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        // Only ads cached by doLoadRewardedVideoAd can pass this cast.
        RewardedVideoAd ad = (RewardedVideoAd) responseAd.getAd();
        ad.show();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        InterstitialAd ad = (InterstitialAd) responseAd.getAd();
        // show() only starts the display. The shown event comes later from onLoggingImpression.
        ad.show();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        AdView adView = (AdView) responseAd.getAd();
        // The container is made visible and emptied, so repeated shows never stack banners.
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        // A view can have only one parent, and addView throws IllegalStateException otherwise. Any
        // previous parent is cleared of all its children so the banner can move to the new
        // container.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeAllViews();
        }
        container.addView(adView);
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int layoutId) {
        // Inflated with container as parent only for layout params. attachToRoot is false, so it
        // is added further down.
        View nativeAdView = LayoutInflater.from(getApplicationCtx()).inflate(layoutId, container, false);
        // The SDK binds to a NativeAdLayout. A layout whose root is some other view is wrapped in
        // a new NativeAdLayout built on the application context.
        if (!(nativeAdView instanceof NativeAdLayout)){
            NativeAdLayout nativeAdLayout = new NativeAdLayout(AppStatus.getInstance().getApplication());
            nativeAdLayout.addView(nativeAdView);
            nativeAdView = nativeAdLayout;
        }
        // commonShowNativeAd fills and registers views inside the given root and returns that same
        // root.
        nativeAdView = commonShowNativeAd(responseAd, nativeAdView);
        container.removeAllViews();
        // The root is detached from any parent by AdsdkUIUtils.removeViewFromSuper before being
        // added, after the container is cleared.
        container.addView(AdsdkUIUtils.removeViewFromSuper(nativeAdView));
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    /**
     * 返回nativeAdView 可以直接添加到container
     */
    private View commonShowNativeAd(ResponseAd responseAd, View nativeAdView) {
        // unregisterView drops any earlier binding, so the same NativeAd can be bound to this new
        // view tree.
        NativeAd nativeAd = (NativeAd) responseAd.getAd();
        nativeAd.unregisterView();
        // Every lookup is by id within nativeAdView, and each result may be null when the layout
        // lacks that id. The code below skips each missing view.
        NativeAdLayout adParent = nativeAdView.findViewById(R.id.adParent);
        TextView tvTitle = nativeAdView.findViewById(R.id.adTitleTv);
        TextView tvDesc = nativeAdView.findViewById(R.id.adDescTv);
        MediaView ivIconMedia = null;
        MediaView nativeAdMedia = nativeAdView.findViewById(R.id.adMediaView);
        Button tvButton = nativeAdView.findViewById(R.id.adBtn);
        // The icon lookup is guarded. If it fails, ivIconMedia stays null and the registration
        // below uses the overload without an icon.
        try {
            ivIconMedia = nativeAdView.findViewById(R.id.adIconImg);
        } catch (Exception e) {
        }
        TextView tvChoices = nativeAdView.findViewById(R.id.adChoicesTv);
        ViewGroup adChoicesContainer = nativeAdView.findViewById(R.id.adChoicesContainer);

        // The ad options view is added only when the layout has a container for it. The container
        // is cleared first, so repeated shows leave just one.
        if (adChoicesContainer != null) {
            AdOptionsView adOptionsView = new AdOptionsView(AppStatus.getInstance().getApplication(), nativeAd,
                    adParent);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }

        if (tvChoices != null) {
            // The label gets the SDK's sponsored text in the SDK's own wording.
            tvChoices.setText(nativeAd.getSponsoredTranslation());
        }
        // The button shows only when the ad has a call to action and the layout has a button.
        // Otherwise an existing button is hidden with GONE.
        if (nativeAd.hasCallToAction() && tvButton != null) {
            tvButton.setVisibility(View.VISIBLE);
            tvButton.setText(nativeAd.getAdCallToAction());
        } else if (tvButton != null) {
            tvButton.setVisibility(View.GONE);
        }

        if (tvTitle != null) {
            // The title view shows the advertiser name, not a headline.
            tvTitle.setText(nativeAd.getAdvertiserName());
        }
        if (tvDesc != null) {
            tvDesc.setText(nativeAd.getAdBodyText());
        }


        // Registration needs adMediaView. A layout without it gets its text filled in but has no
        // views registered for clicks or impressions.
        if (nativeAdMedia != null) {
            // Create a list of clickable views
            List<View> clickableViews = new ArrayList<>();
            if (tvButton != null) {
                // Only the call-to-action button is listed as clickable. The list is empty when
                // the layout has no button.
                clickableViews.add(tvButton);
            }
            // With an icon, the four-argument overload binds media, icon and clickables. Without
            // one, the three-argument overload is used.
            if (ivIconMedia != null) {
                nativeAd.registerViewForInteraction(nativeAdView, nativeAdMedia, ivIconMedia, clickableViews);
            } else {
                nativeAd.registerViewForInteraction(nativeAdView, nativeAdMedia, clickableViews);
            }
        }
        // This is the NativeAdLayout root, ready for doShowNativeAd to add to the container.
        return nativeAdView;
    }

    @Override
    protected void doLoadBidderNativeAd(String adUnitId, RequestAd requestAd,
                                        final Adapter.IAdLoadListener adLoadListener,
                                        JSONObject jsonObject) {
        // Same flow as the bidder interstitial: set ids, attach the listener, register on the
        // request, build the waterfall, then start the token task.
        final FacebookBidderNative nativeAd = new FacebookBidderNative();
        nativeAd.setAppId(mAppId);
        nativeAd.setAdUnitId(adUnitId);

        NativeBidderAdListener nativeBidderAdListener = new NativeBidderAdListener() {
            @Override
            public void onAdLoaded() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder native onAdLoaded adUnitId: " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), nativeAd);
            }

            @Override
            public void onError(com.minovex.adsdk.common.util.AdError adError) {
                // Errors are forwarded without logging, unlike the other bidder listeners.
                notifyLoadError(adUnitId, getAdRequestId(requestAd), adError);
            }

            @Override
            public void onAdClicked() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder native onAdClicked adUnitId: " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onLoggingImpression() {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder native onLoggingImpression adUnitId: " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

            @Override
            public void bidderTokenLoadSuccess(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder native bidderTokenLoadSuccess adUnitId: " + adUnitId);
                }
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), jsonObject);
            }

            @Override
            public void bidderLoadSuccess(JSONObject jsonObject) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "bidder native bidderLoadSuccess adUnitId: " + adUnitId);
                }
                notifyBidLoadSuccess(adUnitId, jsonObject);
            }

            // Bidder show events for native ads are ignored.
            @Override
            public void biddershow(JSONObject jsonObject) {

            }
        };
        nativeAd.setAdListener(nativeBidderAdListener);
        requestAd.withLoadingAd(nativeAd);

        nativeAd.createBidderingWaterfall(adUnitId, jsonObject);
        nativeAd.executeBidTokenTask();
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    protected void doLoadBidderBannerAd(String adUnitId, RequestAd requestAd, BannerSize bannerSize,
                                        Adapter.IAdLoadListener adLoadListener,
                                        JSONObject jsonObject) {
        LogUtil.e(TAG, "not support bid banner ad");
        // Bid banner loads fail at once with AdTypeNotSupport, without creating a wrapper.
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBidNativeAd(String adUnitId, ViewGroup container, int layoutId, ResponseAd responseAd) {
        FacebookBidderNative ad = (FacebookBidderNative) responseAd.getAd();
        // The wrapper handles inflation and binding itself and receives itself as the ad argument.
        // After that, BiddingKit is notified and notifyCallAdShow is sent.
        ad.showBidderNativeAd(adUnitId, ad, container, layoutId);
        ad.notifyBiddingKit(adUnitId);
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        LogUtil.e(TAG, "not support splash ad");
        // Splash show is unsupported, the same as splash load.
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public String getPlatform() {
        // The platform name comes from the shared Platform enum, so it matches what the rest of
        // the framework uses.
        return Platform.FACEBOOK.getName();
    }

    @Override
    public String getPlatformVersion() {
        // The version string is fixed here. It is not read from the SDK at runtime.
        return "6.11.0.41400";
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        // Destroys the object registered by withLoadingAd during a load. Utils.destroy handles the
        // concrete type.
        Utils.destroy(requestAd.getLoadingAd());
    }

    @Override
    public void destroy(ResponseAd responseAd) {
        // Destroys the ad held by a cached response, through the same helper.
        Utils.destroy(responseAd.getAd());
    }

    @Override
    public boolean isValid(String adUnitId) {
        // A missing cache entry counts as invalid. An expired entry is rejected before the ad
        // itself is checked.
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        ResponseAd responseAd = mCacheMaps.get(adUnitId);
        if (responseAd.isExpired()) {
            return false;
        }
        // Direct rewarded, interstitial and native ads must be loaded and not invalidated. For
        // example, a loaded InterstitialAd that the SDK has invalidated returns false.
        if (responseAd.getAd() instanceof RewardedVideoAd) {
            RewardedVideoAd ad = (RewardedVideoAd) responseAd.getAd();
            return ad.isAdLoaded() && !ad.isAdInvalidated();
        } else if (responseAd.getAd() instanceof InterstitialAd) {
            InterstitialAd ad = (InterstitialAd) responseAd.getAd();
            return ad.isAdLoaded() && !ad.isAdInvalidated();
        } else if (responseAd.getAd() instanceof NativeAd) {
            NativeAd ad = (NativeAd) responseAd.getAd();
            return ad.isAdLoaded() && !ad.isAdInvalidated();
        } else if (responseAd.getAd() instanceof AdView) {
            // Banners check only invalidation, because an AdView is cached only after onAdLoaded.
            return !((AdView) responseAd.getAd()).isAdInvalidated();
        } else if (responseAd.getAd() instanceof FacebookBidderInterstitial) {
            // Bidder wrappers decide their own validity through isValid.
            return ((FacebookBidderInterstitial) responseAd.getAd()).isValid();
        } else if (responseAd.getAd() instanceof FacebookBidderRewarded) {
            return ((FacebookBidderRewarded) responseAd.getAd()).isValid();
        } else if (responseAd.getAd() instanceof FacebookBidderNative) {
            return ((FacebookBidderNative) responseAd.getAd()).isValid();
        }
        // Any other ad type in the cache is treated as valid.
        return true;
    }
}
