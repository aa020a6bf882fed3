/*
 * Runs a bidding-kit auction for one native ad unit, loads the winning Facebook bid and binds it
 * into views. The caller sets the app id and ad unit id and calls createBidderingWaterfall before
 * executeBidTokenTask, because the bidder is built from those ids and the auction runs against
 * mWaterfall. The token is fetched on a background thread, then onBidTokenReady builds the bidder
 * and requestBidding starts the auction. The result is handled on the main thread, and a Facebook
 * winner is loaded through FacebookNativeAdListener, which stores it in mResultAd. The show
 * methods bind mResultAd, and notifyBiddingKit reports the displayed winner back to the auction.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.biddingkit.auction.Auction;
import com.facebook.biddingkit.auction.AuctionListener;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.AdsdkUIUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.mediation.facebook.R;
import com.minovex.adsdk.mediation.facebook.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Progress and failures are all reported through mAdListener, so any callback is silently dropped
 * while no listener is set or after destroy.
 */
public class FacebookBidderNative extends FacebookAbstractBidders {

    private static final String TAG = "ADSDK_Adapter.Facebook";

    /**
     * Set only in FacebookNativeAdListener.onAdLoaded and cleared by destroy, so it is null until
     * a bid has actually finished loading.
     */
    private NativeAd mResultAd;
    private NativeBidderAdListener mAdListener;

    /**
     * Holds the auction winner as soon as the auction completes, before any ad loads, so
     * notifyBiddingKit can report it even when the winner was not a Facebook bid.
     */
    private WaterfallEntry mWaterfallEntry;

    private String mAppId;
    private String mAdUnitId;

    /**
     * Built from the bidder token in onBidTokenReady and is the only bidder added to the auction.
     */
    private Bidder mFacebookBidder = null;
    private Auction mAuction = null;

    private AuctionListener mAuctionListener;

    private BidTokenTask mBidTokenTask;
    private WaterfallImpl mWaterfall;
    /**
     * Static, so every instance posts to the same main-looper handler, and auction results are
     * always processed on the UI thread.
     */
    private static Handler handlerMT = new Handler(Looper.getMainLooper());

    /**
     * Passed with the winning entry to getJSONObject, so the result JSON can carry timing measured
     * from the token request.
     */
    private long mTokenStartRequestingTime;
    /**
     * Built once per auction win and sent unchanged to the listener at three stages: token
     * success, load success and impression.
     */
    private JSONObject mWinPriceResultJSON;

    public FacebookBidderNative() {
    }

    public void setAdListener(NativeBidderAdListener listener) {
        mAdListener = listener;
    }

    private static void runOnMT(Runnable r) {
        if (handlerMT != null) {
            handlerMT.post(r);
        }
    }

    /**
     * True only after onAdLoaded has stored an ad that is still loaded and has not been
     * invalidated; after destroy it is false because mResultAd is null.
     */
    public boolean isValid() {
        return mResultAd instanceof NativeAd &&
                ((NativeAd) mResultAd).isAdLoaded() && !((NativeAd) mResultAd).isAdInvalidated();
    }

    /**
     * Clearing the listener as well means any late SDK callbacks for this instance reach nobody.
     */
    public void destroy() {
        if (mResultAd instanceof NativeAd) {
            ((NativeAd) mResultAd).destroy();
        }
        mResultAd = null;
        mAdListener = null;
    }

    @Override
    public void createBidderingWaterfall(String adunitId, JSONObject waterfallJson) {
        mWaterfall = new WaterfallImpl();
        if (null == waterfallJson) {
            return;
        }

        try {
            JSONArray waterfallJsonArr = waterfallJson.getJSONArray("no_bidder");
            int waterFallEntrySize = waterfallJsonArr.length();
            for (int i = 0; i < waterFallEntrySize; i++) {
                JSONObject waterfallEntry = (JSONObject) waterfallJsonArr.get(i);
                String platform = waterfallEntry.optString("platfrom", "");
                double ecpm = waterfallEntry.optDouble("ecpm", 0);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "water fall name = " + platform + "  ecpm = " + ecpm);
                }
                // The JSON ecpm is in dollars and the entry wants cents: ecpm 1.25 becomes 125.0,
                // and a missing ecpm gives 0.
                WaterfallEntryImpl entry = new WaterfallEntryImpl(null, ecpm * 100, platform);
                mWaterfall.insert(entry);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "createBidderingWaterfall()  exception = " + e.getMessage());
        }
    }

    /**
     * The token comes back through BidTokenTask.onPostExecute on the main thread and continues
     * into onBidTokenReady.
     */
    public void executeBidTokenTask() {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "executeBidTokenTask()  native  mAdunitId = " + mAdUnitId);
        }
        // Keeping the task in a field lets notifyBiddingKit cancel it.
        mBidTokenTask = new BidTokenTask(this, mAdUnitId, true);
        mTokenStartRequestingTime = System.currentTimeMillis();
        mBidTokenTask.execute();
    }

    public void onBidTokenReady(String token, final String adunitId) {
        // A null or empty token reports "token_empty", and no bidder or auction is created.
        if (TextUtils.isEmpty(token)) {

            failCallback("token_empty");

            return;
        }
        // create a FacebookBidder with token
        mFacebookBidder = createFacebookBidder(token);

        requestBidding(adunitId);
    }

    /**
     * Builds a fresh single-bidder auction on each call and replaces mAuction, so notifyBiddingKit
     * always addresses the latest auction.
     */
    public void requestBidding(final String adunitId) {

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "requestBidding()  adUnitId = " + adunitId + " mainThread" + (Looper.myLooper() == Looper.getMainLooper()));
        }
        // add all bidders to action
        Auction.Builder builder = new Auction.Builder();
        builder.addBidder(mFacebookBidder);
        mAuction = builder.build();
        final long auctionStartTime = System.currentTimeMillis();

        mAuctionListener = new AuctionListener() {

            @Override
            public void onAuctionCompleted(final Waterfall waterfall) {

                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "requestBidding()  onAuctionCompleted  waterfall= " + waterfall + " mainThread" + (Looper.myLooper() == Looper.getMainLooper()));
                }
                // The listener may run off the main thread, so all result handling and the ad load
                // are posted to the main looper.
                runOnMT(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or empty waterfall is reported as "aution_failure".
                            if (waterfall != null && waterfall.entries() != null && waterfall.entries().iterator().hasNext()) {
                                //get the winner
                                WaterfallEntry winnerEntry = null;
                                // Takes the first entry, in the order the waterfall returns them,
                                // whose name is one of the two bidder names. Entries from the
                                // "no_bidder" JSON with other names are skipped, so if only such
                                // entries exist the result is "aution_failure".
                                for (WaterfallEntry entry : waterfall.entries()) {
                                    if (null != entry && ("APPLOVIN_BIDDER".equals(entry.getEntryName()) || "FACEBOOK_BIDDER".equals(entry.getEntryName()))) {
                                        winnerEntry = entry;
                                        break;
                                    }
                                }

                                if (winnerEntry != null && !TextUtils.isEmpty(winnerEntry.getEntryName())) {
                                    if (LogUtil.isShowLog()) {
                                        LogUtil.i(TAG, "FacebookBidderNative.java onAuctionCompleted()  max value platfrom = " + winnerEntry.getEntryName() + "  ecpm_dollar = " + winnerEntry.getCPMCents() / 100.0);
                                    }
                                    String entryName = winnerEntry.getEntryName();
                                    // The result JSON and bidderTokenLoadSuccess are produced for
                                    // any winner, so a non-Facebook winner first gets a
                                    // token-success callback and then a failure.
                                    mWinPriceResultJSON = getJSONObject(winnerEntry, adunitId, mTokenStartRequestingTime);
                                    mWaterfallEntry = winnerEntry;
                                    tokenSuccessCallback(adunitId, winnerEntry);

                                    // Only a FACEBOOK_BIDDER bid can be loaded here; an
                                    // APPLOVIN_BIDDER win ends as "aution_failure_not_fan".
                                    if ("FACEBOOK_BIDDER".equals(entryName)) {
                                        Bid bid = winnerEntry.getBid();
                                        loadFacebookAd(bid, adunitId);
                                    } else {
                                        failCallback("aution_failure_not_fan");
                                    }

                                } else {
                                    failCallback("aution_failure");
                                }
                            } else {
                                failCallback("aution_failure");
                            }
                        } catch (Exception e) {
                            // An exception in result handling is only printed, and the listener
                            // receives neither a load nor an error callback.
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        mAuction.startAuction(mWaterfall, mAuctionListener);
    }

    /**
     * The message becomes the extra of an AdLoadFail error, so the caller can tell, for example,
     * "empty_bid" from "token_empty".
     */
    private void failCallback(String msg) {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "fan native error id :" + mAdUnitId + " msg :" + msg);
        }
        if (mAdListener != null) {
            mAdListener.onError(AdError.AdLoadFail.extra(msg));
        }
    }

    /**
     * Keeps the NativeAd it was created for, so onAdLoaded publishes exactly the instance that
     * loaded.
     */
    class FacebookNativeAdListener implements NativeAdListener {
        String adUnitId;
        NativeAd nativeAd;

        public FacebookNativeAdListener(String adUnitId, NativeAd nativeAd) {
            this.adUnitId = adUnitId;
            this.nativeAd = nativeAd;
        }

        @Override
        public void onError(Ad ad, com.facebook.ads.AdError adError) {

            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "facebook bidding    token  native load_fail    error_code =  " + adError.getErrorCode() + "  msg = " + adError.getErrorMessage());
            }
            if (mAdListener != null) {
                mAdListener.onError(Utils.convertAdError(adError));
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "facebook bidding    token  native load_success");
            }
            // Stored before the callbacks, so a listener that calls isValid or getResultAd inside
            // onAdLoaded already sees the ad.
            mResultAd = nativeAd;
            // The listener receives bidderLoadSuccess before onAdLoaded.
            winPriceResultLoadSuccess();
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
        }

        @Override
        public void onMediaDownloaded(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Impression logging is what drives the show-stage callbacks through
            // showNativeCallback.
            showNativeCallback(adUnitId, Platform.FACEBOOK.name);
        }
    }

    /**
     * The NativeAd is created from the bid's placement id and loaded with the bid payload; success
     * or failure arrives through FacebookNativeAdListener.
     */
    private void loadFacebookAd(Bid bid, final String adunitId) {

        if (bid == null) {
            failCallback("empty_bid");
            return;
        }

        if (getBaseContext() == null) {
            failCallback("empty_context");
            return;
        }
        final NativeAd nativeAd = new NativeAd(getBaseContext(), bid.getPlacementId());

        // Set a listener to get notified on changes or when the user interact with the ad.

        NativeAdBase.NativeLoadAdConfig loadAdConfig = nativeAd.buildLoadAdConfig()
                .withAdListener(new FacebookNativeAdListener(adunitId, nativeAd))
                .withBid(bid.getPayload())
                .build();
        nativeAd.loadAd(loadAdConfig);
    }

    private Bidder createFacebookBidder(String bidIdToken) {
        // Uses the mAppId and mAdUnitId fields rather than a passed id, so setAppId and
        // setAdUnitId must be called before the token arrives.
        return new FacebookBidder.Builder(mAppId, mAdUnitId, FacebookAdBidFormat.NATIVE, bidIdToken).build();
    }

    private void winPriceResultLoadSuccess() {
        if (mAdListener != null) {
            mAdListener.bidderLoadSuccess(mWinPriceResultJSON);
        }
    }

    /**
     * Sends the winner JSON already stored in mWinPriceResultJSON; the arguments do not change
     * what is sent.
     */
    private void tokenSuccessCallback(String adunitId, WaterfallEntry winnerEntry) {
        if (mAdListener != null) {
            mAdListener.bidderTokenLoadSuccess(mWinPriceResultJSON);
        }
    }

    private void winPriceResultShowSuccess() {
        if (mAdListener != null) {
            mAdListener.biddershow(mWinPriceResultJSON);
        }
    }

    public NativeAd getResultAd() {
        return mResultAd;
    }

    /**
     * draw xml, and show
     *
     * @param adUnitId
     * @param fbNativeAd
     * @param rootView
     * @param layoutId
     */
    public void showBidderNativeAd(String adUnitId, FacebookBidderNative fbNativeAd,
                                   ViewGroup rootView, int layoutId) {
        // Both null checks make this a no-op until an ad has loaded.
        if (fbNativeAd == null) return;
        NativeAd ad = fbNativeAd.getResultAd();
        if (ad == null) return;
        // Unregistering first lets the same ad be bound again to newly inflated views.
        ad.unregisterView();

        View customNativeView;

        // Inflated against rootView for layout params but not attached; rootView's children are
        // replaced only at the end.
        View adParent = LayoutInflater.from(getBaseContext()).inflate(layoutId, rootView, false);

        // Ad views must sit inside a NativeAdLayout, so a layout whose root is something else is
        // wrapped in one created with the application context.
        if (adParent instanceof NativeAdLayout) {
            customNativeView = adParent;
        } else {
            customNativeView = new NativeAdLayout(AppStatus.getInstance().getApplication());
            ((NativeAdLayout) customNativeView).addView(adParent);
        }

        View view = commonShowFeedBidderNative(ad, customNativeView);

        rootView.removeAllViews();
        // The bound view is detached from any earlier parent before being added, since a view can
        // have only one parent.
        rootView.addView(AdsdkUIUtils.removeViewFromSuper(view));
    }

    /**
     * show facebook native
     *
     * @param ad
     * @param customNativeView
     */
    private View commonShowFeedBidderNative(NativeAd ad, View customNativeView) {
        // Every view is optional: a layout without one of these ids gets null, and the matching
        // step below is skipped.
        NativeAdLayout rootParent = customNativeView.findViewById(R.id.adParent);
        TextView titleTv = customNativeView.findViewById(R.id.adTitleTv);
        TextView descTv = customNativeView.findViewById(R.id.adDescTv);
        MediaView mediaView = customNativeView.findViewById(R.id.adMediaView);
        Button adBtn = customNativeView.findViewById(R.id.adBtn);

        MediaView adIconImg = null;
        try {
            // If this lookup throws, adIconImg stays null and the ad is registered without an icon
            // view below.
            adIconImg = customNativeView.findViewById(R.id.adIconImg);
        } catch (Exception e) {
            // 如果 layout 没有 adIconImg 属性，忽略
        }

        TextView adChoicesTv = customNativeView.findViewById(R.id.adChoicesTv);
        ViewGroup adChoicesContainer = customNativeView.findViewById(R.id.adChoicesContainer);
        // Any previous options view is removed, so rebinding leaves one options view at index 0.
        if (adChoicesContainer != null) {
            // Add the AdOptionsView
            AdOptionsView adOptionsView = new AdOptionsView(AppStatus.getInstance().getApplication(), ad, rootParent);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }


        if (adChoicesTv != null) {
            adChoicesTv.setText(ad.getSponsoredTranslation());
        }

        // The button is shown only when the ad has a call to action, and hidden otherwise.
        if (ad.hasCallToAction() && adBtn != null) {
            adBtn.setVisibility(View.VISIBLE);
            adBtn.setText(ad.getAdCallToAction());
        } else {
            if (adBtn != null) {
                adBtn.setVisibility(View.GONE);
            }
        }

        if (titleTv != null) {
            titleTv.setText(ad.getAdvertiserName());
        }

        if (descTv != null) {
            descTv.setText(ad.getAdBodyText());
        }

        // Without a media view the ad is never registered for interaction; otherwise only the
        // button, when present, is passed as clickable.
        if (mediaView != null) {
            List<View> clickableViews = new ArrayList<>();
            if (adBtn != null) {
                clickableViews.add(adBtn);
            }

            if (adIconImg != null) {
                ad.registerViewForInteraction(
                        customNativeView, mediaView, adIconImg, clickableViews);
            } else {
                ad.registerViewForInteraction(
                        customNativeView, mediaView, clickableViews);
            }
        }

        return customNativeView;
    }

    /**
     * bind the ad to an existing view
     *
     * @param adUnitId
     * @param fbNativeAd
     * @param customNativeView
     * @param scene
     */
    public void showFeedBidderNativeAd(String adUnitId, FacebookBidderNative fbNativeAd,
                                       View customNativeView, String scene) {
        if (fbNativeAd == null) return;
        NativeAd ad = fbNativeAd.getResultAd();
        if (ad == null) return;
        // Unlike showBidderNativeAd, this binds into the caller's existing view and does not touch
        // any parent container.
        ad.unregisterView();

        commonShowFeedBidderNative(ad, customNativeView);
    }

    /**
     * Sends biddershow before onLoggingImpression; an exception from either listener call is
     * logged as a warning and not passed on.
     */
    private void showNativeCallback(String adUnitId, String platName) {
        LogUtil.i(TAG, platName + "  showNativeCallback Displayed");
        try {
            winPriceResultShowSuccess();
            if (mAdListener != null) {
                mAdListener.onLoggingImpression();
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "showNativeCallback ()  exception = " + e.getMessage());
        }
    }

    /**
     * Always the application context from AppStatus, which is also used to inflate layouts and
     * create ad views.
     */
    private Context getBaseContext() {
        return AppStatus.getInstance().getApplication();
    }

    /**
     * Fetches the bidder token off the main thread and hands it back on the main thread.
     */
    private class BidTokenTask extends AsyncTask<Void, Void, Token> {
        FacebookBidderNative facebookBidderNative;
        String adUnitId;

        BidTokenTask(FacebookBidderNative facebookBidderNative, String adUnitId, boolean isNative) {
            this.facebookBidderNative = facebookBidderNative;
            this.adUnitId = adUnitId;
        }

        @Override
        protected Token doInBackground(Void... params) {
            // Returns null only when there is no owner or context, and in that case onPostExecute
            // does nothing.
            if (facebookBidderNative == null || getBaseContext() == null) {
                return null;
            }

            String token = BidderTokenProvider.getBidderToken(getBaseContext());
            if (TextUtils.isEmpty(token)) {
                LogUtil.i(TAG, "doInBackground  not have facebookBidToken ");
            }
            // An empty token is still wrapped and returned, so onBidTokenReady can report it as
            // "token_empty".
            return new Token(token);
        }

        @Override
        protected void onPostExecute(Token result) {
            // AsyncTask skips onPostExecute after cancel, so a task cancelled by notifyBiddingKit
            // never starts an auction.
            if (facebookBidderNative != null && result != null) {
                facebookBidderNative.onBidTokenReady(result.getToken(), adUnitId);
            }
        }
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public void setAdUnitId(String adUnitId) {
        this.mAdUnitId = adUnitId;
    }

    @Override
    public void notifyBiddingKit(String adunitid) {
        try {
            if (mBidTokenTask != null) {
                mBidTokenTask.cancel(true);
            }

            if (null == mWaterfallEntry) {
                return;
            }
            if (mAuction != null) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "notifyBiddingKit() notify  third_ad_platfrom  interstital  winner  , entry_name = " + mWaterfallEntry.getEntryName() + " , ecpm_cents = " + mWaterfallEntry.getCPMCents());
                }
                mAuction.notifyDisplayWinner(mWaterfallEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "notifyBiddingKit() exception = " + e.getMessage());
        }
    }
}
