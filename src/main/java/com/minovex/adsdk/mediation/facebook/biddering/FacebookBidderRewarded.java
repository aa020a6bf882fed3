/*
 * Runs a Facebook Bidding Kit auction for one rewarded video ad unit, then loads and shows the
 * winning ad. The caller sets the app and ad unit ids and builds the non-bidding waterfall from
 * JSON, then calls executeBidTokenTask. A background task fetches a bidder token, and
 * onBidTokenReady builds the Facebook bidder and starts the auction. The auction result is handled
 * on the main thread, which loads a RewardedVideoAd from the Facebook entry's bid. The loaded ad
 * and the chosen entry stay in fields for isValid, showBidderRewarded and notifyBiddingKit, and
 * every listener event passes the same win-price JSON.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;
import com.facebook.biddingkit.auction.Auction;
import com.facebook.biddingkit.auction.AuctionListener;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.mediation.facebook.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class FacebookBidderRewarded  extends FacebookAbstractBidders {

    private static final String TAG = "ADSDK_Adapter.FAN.Reward";
    /**
     * Bound to the main looper; runOnMT posts the auction result here so listener calls and ad
     * loading run on the main thread.
     */
    private static final Handler handlerMT = new Handler(Looper.getMainLooper());

    private RewardedBidderListener mAdListener;
    private String mAdUnitId;

    private BidTokenTask mBidTokenTask;

    private Auction mAuction = null;
    /**
     * Typed as Object and checked with instanceof before each use; set only in onAdLoaded and
     * cleared in destroy.
     */
    private Object mResultAd;
    private WaterfallImpl mWaterfall;
    /**
     * The entry chosen in the auction callback, kept so notifyBiddingKit can report it later; null
     * until an auction succeeds.
     */
    private WaterfallEntry mWaterfallEntry;
    private AuctionListener mAuctionListener;

    private String  mAppId;



    /**
     * Built from the bidder token in onBidTokenReady, and requestBidding adds it to the auction,
     * so the token must arrive before bidding starts.
     */
    private Bidder mFacebookBidder = null;

    /**
     * Set when the token request starts and passed to getJSONObject together with the chosen
     * entry.
     */
    private long mTokenStartRequestingTime;

    /**
     * Built when the auction completes; the token, load and show callbacks all receive this same
     * object.
     */
    private JSONObject mWinPriceResultJSON;

    public void setAdListener(RewardedBidderListener listener){
        mAdListener = listener;
    }

    private static void runOnMT(Runnable r) {
        if (handlerMT != null) {
            handlerMT.post(r);
        }
    }

    public boolean isValid(){
        // True only when the stored object is a RewardedVideoAd that has finished loading and is
        // not invalidated, so it is false before onAdLoaded and after destroy.
        return mResultAd instanceof RewardedVideoAd && ((RewardedVideoAd) mResultAd).isAdLoaded() && !((RewardedVideoAd) mResultAd).isAdInvalidated();

    }
    /**
     * Also drops the listener, so any later Facebook callback reports nothing.
     */
    public void destroy(){
        if(mResultAd instanceof RewardedVideoAd){
            ((RewardedVideoAd) mResultAd).destroy();
        }
        mResultAd = null;
        mAdListener = null;
    }

    public  void createBidderingWaterfall(String adunitid, JSONObject newBidderFanRewardWaterFall){
        // The waterfall is created before the null check, so the auction gets an empty waterfall
        // rather than null when no config is given.
        mWaterfall = new WaterfallImpl();
        if (newBidderFanRewardWaterFall == null) {
            return;
        }
        try {
            // getJSONArray throws if "no_bidder" is missing; the catch below logs it, and entries
            // inserted before a failure stay in the waterfall.
            JSONArray cpmBidTokenLevels = newBidderFanRewardWaterFall.getJSONArray("no_bidder");
            int cpmBidTokenLevelsLength = cpmBidTokenLevels.length();
            for (int i = 0; i < cpmBidTokenLevelsLength; i++) {
                JSONObject levelMap = (JSONObject) cpmBidTokenLevels.get(i);
                // The key is read as "platfrom", exactly as written; an entry without it gets an
                // empty name, and one without "ecpm" gets 0.
                String platform = levelMap.optString("platfrom", "");
                double ecpm = levelMap.optDouble("ecpm", 0);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "water fall name = " + platform + "  ecpm = " + ecpm);
                }
                // The config gives dollars and the entry stores cents, e.g. ecpm 1.25 becomes
                // 125.0; these entries carry no bid.
                WaterfallEntryImpl waterfallEntry = new WaterfallEntryImpl(null, ecpm * 100, platform);
                mWaterfall.insert(waterfallEntry);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "createBidderingWaterfall()  exception = " + e.getMessage());
        }
    }

    public void executeBidTokenTask(){
        // Uses mAdUnitId, so setAdUnitId must be called first; passing true makes the task
        // actually request a Facebook token.
        mBidTokenTask = new BidTokenTask(this, mAdUnitId,true);
        mTokenStartRequestingTime =  System.currentTimeMillis();
        mBidTokenTask.execute();
    }

    public  void onBidTokenReady(String facebookBidToken, String adUnitId){
        // An empty token, including the empty one the task returns when no token could be fetched,
        // ends the flow with "token_empty" and no auction.
        if (TextUtils.isEmpty(facebookBidToken)) {
            failCallback("token_empty");
            return;
        }
        this.mFacebookBidder = createFacebookBidder(facebookBidToken);
        requestBidding(adUnitId);
    }

    public void requestBidding(final String adUnitId) {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "requestBidding()  adUnitId = " + adUnitId);
        }
        Auction.Builder auctionBuilder = new Auction.Builder();
        // The Facebook bidder is the only bidder; the waterfall entries from
        // createBidderingWaterfall are the other auction entries.
        auctionBuilder.addBidder(mFacebookBidder);
        this.mAuction = auctionBuilder.build();
        this.mAuctionListener = new AuctionListener() {
            public void onAuctionCompleted(final Waterfall waterfall) {
                FacebookBidderRewarded.runOnMT(new Runnable() {
                    public void run() {
                        try {
                            if (waterfall != null && waterfall.entries()!=null && waterfall.entries().iterator().hasNext()) {
                                // Only the Facebook bidder entry is considered the winner
                                WaterfallEntry maxWaterfallEntry = null;
                                Iterator entryIterator = waterfall.entries().iterator();
                                // Scans in waterfall order and stops at the first entry named
                                // FACEBOOK_BIDDER, whatever its price relative to the others; if
                                // none is found the entry stays null.
                                while (true) {
                                    if (entryIterator.hasNext()) {
                                        WaterfallEntry obj = (WaterfallEntry) entryIterator.next();
                                        if (obj != null && "FACEBOOK_BIDDER".equals(obj.getEntryName())) {
                                            maxWaterfallEntry = obj;
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                if (maxWaterfallEntry == null || TextUtils.isEmpty(maxWaterfallEntry.getEntryName())) {
                                    failCallback("aution_failure");
                                    return;
                                }
                                if (LogUtil.isShowLog()) {
                                    // The cents value is divided by 100 so the log shows dollars.
                                    LogUtil.i(TAG, "FacebookBidderRewarded.java onAuctionCompleted()  max value platfrom = " + maxWaterfallEntry.getEntryName() + "  ecpm_dollar = " + (maxWaterfallEntry.getCPMCents() / 100));
                                }
                                String entryNameTag = maxWaterfallEntry.getEntryName();
                                // The JSON is built before tokenSuccessCallback so the listener
                                // receives it rather than null.
                                mWinPriceResultJSON = getJSONObject(maxWaterfallEntry, adUnitId,mTokenStartRequestingTime);
                                mWaterfallEntry = maxWaterfallEntry;
                                tokenSuccessCallback();
                                if ("FACEBOOK_BIDDER".equals(entryNameTag)) {
                                    loadFacebookAd(maxWaterfallEntry.getBid(), adUnitId);
                                } else {
                                    failCallback("aution_failure_not_fan");
                                }
                            } else {
                                failCallback("aution_failure");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        this.mAuction.startAuction(this.mWaterfall, this.mAuctionListener);
    }

    private void failCallback(String msg) {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "interstitial failCallback  " + this.mAdUnitId +" msg :"+msg);
        }
        if(mAdListener != null){
            // The reason text is attached as the extra of AdLoadFail, e.g. "token_empty" or
            // "empty_bid".
            mAdListener.onError(AdError.AdLoadFail.extra(msg));
        }
    }

    private void loadFacebookAd(Bid bid, String adUnitId) {
        if (bid == null) {
            failCallback("empty_bid");
            return;
        }
        // The context is the application held by AppStatus; if it has none, loading stops with
        // "empty_context".
        Context context = getBaseContext();
        if (context == null) {
            failCallback("empty_context");
            return;
        }
        RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(getBaseContext(), bid.getPlacementId());
        // The placement id and payload both come from the winning bid; the listener keeps the ad
        // unit id for its impression callback.
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(new FacebookRewardedListener(adUnitId)).withBid(bid.getPayload()).build());

    }

    private Bidder createFacebookBidder(String bidderToken) {
        // Uses mAppId and mAdUnitId as set through the setters, with the rewarded video format.
        return new FacebookBidder.Builder(mAppId,mAdUnitId, FacebookAdBidFormat.REWARDED_VIDEO, bidderToken).build();
    }

    private void tokenSuccessCallback() {
        if (mAdListener != null) {
            mAdListener.bidderTokenLoadSuccess(mWinPriceResultJSON);
        }
    }

    private void winPriceResultLoadSuccess() {
        if (mAdListener != null) {
            mAdListener.bidderLoadSuccess(mWinPriceResultJSON);
        }
    }

    private void winPriceResultShowSuccess() {
        if (mAdListener != null) {
            mAdListener.biddershow(mWinPriceResultJSON);
        }
    }

    public  void showBidderRewarded(String adUnitId){
        // Does nothing when no ad has loaded yet or the ad was destroyed.
        if(mResultAd==null){
            return;
        }
        if (mResultAd instanceof RewardedVideoAd && ((RewardedVideoAd) mResultAd).isAdLoaded()) {
            ((RewardedVideoAd) mResultAd).show();
        }
    }

    /**
     * On an impression the show callback with the win-price JSON fires first, then
     * onLoggingImpression.
     */
    private void showRewardCallback(String adUnitId, String source) {
        winPriceResultShowSuccess();
        if(mAdListener!= null){
            mAdListener.onLoggingImpression();
        }
    }


    private Context getBaseContext(){
        return AppStatus.getInstance().getApplication();
    }


    private class FacebookRewardedListener implements RewardedVideoAdExtendedListener {
        String adUnitId;

        public FacebookRewardedListener(String adUnitId) {

            this.adUnitId = adUnitId;
        }

        public void onError(Ad ad, com.facebook.ads.AdError error) {
            if(mAdListener != null){
                mAdListener.onError(Utils.convertAdError(error));
            }
        }

        public void onAdLoaded(Ad ad) {
            // The ad is stored before the listener is told, so isValid already returns true inside
            // onAdLoaded.
            mResultAd = ad;
            winPriceResultLoadSuccess();
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        }

        public void onAdClicked(Ad unusedAd) {
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
        }

        @Override
        public void onRewardedVideoActivityDestroyed() {

        }

        public void onLoggingImpression(Ad unusedAd) {
            showRewardCallback(this.adUnitId, "facebook");
        }

        public void onRewardedVideoCompleted() {
            if (mAdListener != null) {
                mAdListener.onRewardedVideoCompleted();
            }
        }

        public void onRewardedVideoClosed() {
            if (mAdListener != null) {
                mAdListener.onRewardedVideoClosed();
            }
        }
    }



    /**
     * Fetches the bidder token off the main thread; onPostExecute then runs on the main thread and
     * continues the flow.
     */
    private class BidTokenTask extends AsyncTask<Void, Void, Token> {
        FacebookBidderRewarded facebookBidderReward;
        String adUnitId;
        boolean facebookBidding = false;

        BidTokenTask(FacebookBidderRewarded facebookBidderReward, String adUnitId, boolean facebookBidding) {
            this.facebookBidderReward = facebookBidderReward;
            this.adUnitId = adUnitId;
            this.facebookBidding = facebookBidding;
        }

        protected Token doInBackground(Void... params) {
            // Returning null makes onPostExecute skip the callback, so in this case the listener
            // hears nothing.
            if (this.facebookBidderReward == null || getBaseContext() == null) {
                return null;
            }
            String facebookBidToken = "";
            // When the flag is false the token stays empty, which onBidTokenReady reports as
            // "token_empty".
            if (facebookBidding) {
                facebookBidToken = BidderTokenProvider.getBidderToken(getBaseContext());
            }
            if (TextUtils.isEmpty(facebookBidToken)) {
                LogUtil.i(TAG, "doInBackground  not have facebookBidToken ");
            }
            return new Token(facebookBidToken);
        }

        protected void onPostExecute(Token token) {
            FacebookBidderRewarded facebookBidderReward = this.facebookBidderReward;
            if (facebookBidderReward != null && token != null) {
                facebookBidderReward.onBidTokenReady(token.getToken(), this.adUnitId);
            }
        }
    }


    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
    }

    public void setAppId(String mAppId) {
        this.mAppId=mAppId;
    }

    public void notifyBiddingKit(String adUnitId){
        try {
            if (mBidTokenTask != null) {
                // A cancelled AsyncTask does not run onPostExecute, so a token arriving late
                // cannot start a new auction.
                mBidTokenTask.cancel(true);
            }
            // Nothing is reported unless an auction completed with a Facebook entry.
            if (mWaterfallEntry == null) {
                return;
            }
            if(mAuction !=null){
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "notifyBiddingKit() notify  third_ad_platfrom  interstital  winner  , entry_name = " + mWaterfallEntry.getEntryName() + " , ecpm_cents = " + mWaterfallEntry.getCPMCents());
                }
                // Tells Bidding Kit that the stored Facebook entry was the one displayed.
                mAuction.notifyDisplayWinner(mWaterfallEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "notifyBiddingKit() exception = " + e.getMessage());
        }
    }
}
