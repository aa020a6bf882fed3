/*
 * A caller sets the app id, ad unit id and listener, fills the waterfall with
 * createBidderingWaterfall, then calls executeBidTokenTask. The token task fetches on a background
 * thread and hands the token back on the main thread to onBidTokenReady, which builds the Facebook
 * bidder and runs requestBidding. The auction result moves to the main looper, where it is stored
 * as mWinPriceResultJSON and mWaterfallEntry, announced with bidderTokenLoadSuccess, and its bid
 * loaded. FacebookInterstitialListener then sets mResultAd and forwards load, display, click,
 * impression, dismiss and error events to mAdListener, attaching the price JSON on load and
 * display. notifyBiddingKit reports the kept winner; destroy releases the ad.
 */
package com.minovex.adsdk.mediation.facebook.biddering;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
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

/**
 * Runs one Facebook bidding round for an interstitial: fetch a bidder token, auction it against
 * the fixed-price "no_bidder" entries, load the winning bid, and report each stage to mAdListener.
 */
public class FacebookBidderInterstitial extends FacebookAbstractBidders {
    private static final String TAG = "ADSDK_Adapter.Facebook";
    /**
     * One handler for all instances, bound to the main looper at class load; post always queues,
     * so posted work runs later even when it is posted from the main thread.
     */
    private static final Handler handlerMT = new Handler(Looper.getMainLooper());
    private String mAppId;
    private String mAdUnitId;
    /**
     * Final and never cleared, so every createBidderingWaterfall call adds its entries on top of
     * earlier ones.
     */
    private final WaterfallImpl mWaterfall = new WaterfallImpl();
    /**
     * Built anew by each requestBidding; notifyBiddingKit reports to whichever auction is stored
     * last.
     */
    private Auction mAuction = null;
    private AuctionListener mAuctionListener;
    private Bidder mFacebookBidder = null;
    private BidTokenTask mBidTokenTask;
    /**
     * Set only after an auction finds the FACEBOOK_BIDDER entry.
     */
    private WaterfallEntry mWaterfallEntry;
    private long mTokenStartRequestingTime;
    /**
     * Holds the loaded ad from onAdLoaded until destroy.
     */
    private Object mResultAd;
    /**
     * Price JSON of the last won auction; it is sent with the token, load and show callbacks.
     */
    private JSONObject mWinPriceResultJSON;
    /**
     * Read at each event rather than captured, so a listener set later receives the remaining
     * events.
     */
    private InterstitialBidderAdListener mAdListener;

    public void setAdListener(InterstitialBidderAdListener mAdListener) {
        this.mAdListener = mAdListener;
    }

    private static void runOnMT(Runnable runnable) {
        if (handlerMT != null) {
            handlerMT.post(runnable);
        }
    }

    public boolean isValid() {
        // Only an ad that finished loading and has not been invalidated counts; mResultAd is set
        // only in onAdLoaded, so before that this is always false.
        if (mResultAd instanceof InterstitialAd) {
            InterstitialAd interstitialAd = (InterstitialAd) mResultAd;
            return interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
        } else {
            return false;
        }
    }

    public void destroy() {
        // The listener is cleared too, so callbacks that arrive after destroy are dropped.
        if (mResultAd instanceof InterstitialAd) {
            ((InterstitialAd) mResultAd).destroy();
        }
        mResultAd = null;
        mAdListener = null;
    }

    /**
     * Must run before requestBidding, because startAuction uses mWaterfall as the competing
     * entries. If "no_bidder" is missing, nothing is inserted and the auction runs with the bidder
     * alone.
     */
    public void createBidderingWaterfall(String adunitid, JSONObject waterfall) {
        try {
            JSONArray noBidderArray = waterfall.getJSONArray("no_bidder");
            int size = noBidderArray.length();
            for (int i = 0; i < size; i++) {
                // A non-object element throws and ends the loop. Entries inserted before it stay
                // in the waterfall.
                JSONObject obj = (JSONObject) noBidderArray.get(i);
                // The source name comes from the "platfrom" key and is empty when absent; a
                // missing ecpm becomes 0.
                String waterfallName = obj.optString("platfrom", "");
                double ecpm = obj.optDouble("ecpm", 0);

                if (LogUtil.isShowLog())
                    LogUtil.i(TAG, "water fall name = " + waterfallName + "" + "  ecpm = " + ecpm);
                // Config ecpm is in dollars and the waterfall works in cents, e.g. ecpm 1.5 gives
                // 150.0. These entries carry no bid, so they can only act as price floors.
                mWaterfall.insert(new WaterfallEntryImpl(null, ecpm * 100, waterfallName));
            }

        } catch (Exception e) {
            // The caller gets no signal of a failure here; it is only logged.
            LogUtil.e(TAG, "createBidderingWaterfall()  exception = " + e.getMessage());
        }
    }

    public void executeBidTokenTask() {
        if (LogUtil.isShowLog()) LogUtil.i(TAG, "executeBidTokenTask()  interstitial  mAdunitId = " + mAdUnitId);
        // Each call makes a new task, since an AsyncTask instance can execute only once, and
        // replaces the stored one, so notifyBiddingKit can cancel only the latest.
        mBidTokenTask = new BidTokenTask(this, mAdUnitId, true);
        // This start time is passed to getJSONObject with the winning entry.
        mTokenStartRequestingTime = System.currentTimeMillis();
        mBidTokenTask.execute();
    }

    public void onBidTokenReady(String token, String adUnitId) {
        // An empty token fails here, before any bidder or auction is built.
        if (TextUtils.isEmpty(token)) {
            failCallback("token_empty");
            return;
        }
        // The bidder and the auction below are rebuilt for every token.
        mFacebookBidder = createFacebookBidder(token);
        // adUnitId here is the one the token task captured when it was created.
        requestBidding(adUnitId);
    }

    public void requestBidding(String adUnitId) {

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "requestBidding()  adUnitId = " + adUnitId + " mainThread" + (Looper.myLooper() == Looper.getMainLooper()));
        }
        Auction.Builder auctionBuilder = new Auction.Builder();
        // The Facebook bidder is the only bidder; the fixed-price entries come from mWaterfall,
        // passed to startAuction below.
        auctionBuilder.addBidder(mFacebookBidder);
        // Kept in mAuction so that notifyBiddingKit can later report the winner to this same
        // auction.
        mAuction = auctionBuilder.build();
        mAuctionListener = new AuctionListener() {
            @Override
            public void onAuctionCompleted(final Waterfall waterfall) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "requestBidding()  onAuctionCompleted  waterfall= " + waterfall + " mainThread" + (Looper.myLooper() == Looper.getMainLooper()));
                }
                // The auction may complete off the main thread. The result is handled on the main
                // looper so the ad load and listener callbacks run there.
                runOnMT(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WaterfallEntry winnerEntry = null; // 竞价结果中的 FACEBOOK_BIDDER 源

                            // An empty or missing result counts as a lost auction.
                            if (waterfall != null && waterfall.entries() != null && waterfall.entries().iterator().hasNext()) {
                                WaterfallEntry target = null;
                                // The bidder entry is searched by name rather than taken first. If
                                // only "no_bidder" entries come back, the round fails.
                                for (WaterfallEntry entry : waterfall.entries()) {
                                    // Null entries in the result are skipped rather than failing
                                    // the round.
                                    if (entry == null) continue;
                                    if ("FACEBOOK_BIDDER".equals(entry.getEntryName())) {
                                        target = entry;
                                        break;
                                    }
                                }

                                if (target != null && !TextUtils.isEmpty(target.getEntryName())) {
                                    winnerEntry = target;
                                    if (LogUtil.isShowLog())
                                        LogUtil.i(TAG, "FacebookBidderInterstital.java onAuctionCompleted()  max value platfrom = " + winnerEntry.getEntryName() + "  ecpm_dollar = " + winnerEntry.getCPMCents() / 100.0);
                                } else {
                                    if (LogUtil.isShowLog())
                                        LogUtil.i(TAG, "bidding result facebook   return fail callback to adsdk ");
                                    failCallback("aution_failure");
                                    return;
                                }


                            } else {
                                // Each failing stage sends its own text as the AdLoadFail extra,
                                // such as "aution_failure" here or "token_empty" and "empty_bid"
                                // elsewhere.
                                failCallback("aution_failure");
                                return;
                            }

                            if (winnerEntry != null) {
                                String entryName = winnerEntry.getEntryName();
                                // Logged in cents, as the kit reports it.
                                LogUtil.i(TAG, "waterfallEntry :" + winnerEntry.getCPMCents());
                                // The price JSON must be set before tokenSuccessCallback, which
                                // passes it to the listener.
                                mWinPriceResultJSON = getJSONObject(winnerEntry, adUnitId, mTokenStartRequestingTime);
                                // The token callback fires before the ad loads, so the listener
                                // has the price even if the load that follows fails.
                                tokenSuccessCallback();
                                // Kept so notifyBiddingKit can report this entry as the displayed
                                // winner.
                                mWaterfallEntry = winnerEntry; //  保留竞胜源 ,notifyBiddingKit 时通知 biddingkit
                                if (entryName.equals("FACEBOOK_BIDDER")) {
                                    // Only the winning bid, not the waterfall, is used for the
                                    // load.
                                    loadFacebookAd(winnerEntry.getBid(), adUnitId);
                                } else {
                                    failCallback("aution_failure_not_fan");
                                }
                                return;
                            } else {
                                failCallback("aution_failure");
                                return;
                            }

                        } catch (Exception e) {
                            // An exception here is only printed. The listener gets neither a load
                            // nor a fail callback.
                            e.printStackTrace();
                        }
                    }
                });

            }
        };

        // The kit runs the auction with this waterfall, and its result arrives in
        // mAuctionListener.
        mAuction.startAuction(mWaterfall, mAuctionListener);
    }

    /**
     * Every failure becomes AdLoadFail carrying the stage text; with no listener it is only
     * logged.
     */
    private void failCallback(String msg) {
        if (LogUtil.isShowLog()) LogUtil.i(TAG, "interstitial failCallback  " + mAdUnitId + " msg :" + msg);
        if (mAdListener != null)
            mAdListener.onError(AdError.AdLoadFail.extra(msg));
    }

    private void loadFacebookAd(Bid bid, String adUnitId) {

        if (bid == null) {
            failCallback("empty_bid");
            return;
        }

        // The context is the application held by AppStatus, not an activity.
        if (getBaseContext() == null) {
            failCallback("empty_context");
            return;
        }

        // The placement id and payload both come from the winning bid, so the ad loads exactly
        // what won the auction.
        InterstitialAd fbInterstitialAd = new InterstitialAd(getBaseContext(), bid.getPlacementId());
        // The outcome arrives through FacebookInterstitialListener, and nothing is stored until
        // onAdLoaded.
        fbInterstitialAd.loadAd(fbInterstitialAd.buildLoadAdConfig()
                .withAdListener(new FacebookInterstitialListener(adUnitId))
                .withBid(bid.getPayload())
                .build()
        );


    }

    /**
     * An inner class, so doInBackground can also reach getBaseContext of the outer instance.
     */
    private class BidTokenTask extends AsyncTask<Void, Void, Token> {

        FacebookBidderInterstitial facebookBidderInterstitial;
        String adUnitId;

        BidTokenTask(FacebookBidderInterstitial facebookBidderInterstitial, String adUnitId, boolean isInterstitial) {
            this.facebookBidderInterstitial = facebookBidderInterstitial;
            this.adUnitId = adUnitId;
        }

        @Override
        protected Token doInBackground(Void... voids) {
            // Runs on a background thread. Returning null makes onPostExecute return early, so no
            // fail callback is sent either.
            if (facebookBidderInterstitial == null || getBaseContext() == null) {
                return null;
            }
            // The token fetch runs here, off the main thread.
            String facebookBidToken = BidderTokenProvider.getBidderToken(getBaseContext());
            if (TextUtils.isEmpty(facebookBidToken)) {
                // An empty token is only logged and still passed on, so onBidTokenReady reports
                // the failure.
                LogUtil.i(TAG, "doInBackground  not have facebookBidToken ");
            }
            // Token wraps the string, empty or not.
            return new Token(facebookBidToken);
        }

        @Override
        protected void onPostExecute(Token token) {
            // A null token only comes from the early return in doInBackground.
            if (facebookBidderInterstitial == null || token == null) {
                return;
            }
            // AsyncTask runs this on the main thread, so the auction is started from there.
            facebookBidderInterstitial.onBidTokenReady(token.getToken(), adUnitId);
        }
    }

    private Bidder createFacebookBidder(String token) {
        // Uses mAppId and mAdUnitId as they are now, so both setters must be called before
        // executeBidTokenTask.
        return new FacebookBidder.Builder(mAppId, mAdUnitId, FacebookAdBidFormat.INTERSTITIAL, token).build();
    }

    private void winPriceResultLoadSuccess() {
        // Every price callback gets this same JSON object, not a copy.
        if (mAdListener != null)
            mAdListener.bidderLoadSuccess(mWinPriceResultJSON);
    }

    private void tokenSuccessCallback() {
        // Called right after mWinPriceResultJSON is set, so the token callback gets the price of
        // this auction.
        if (mAdListener != null)
            mAdListener.bidderTokenLoadSuccess(mWinPriceResultJSON);
    }

    private void winPriceResultShowSuccess() {
        // Without an auction result there is no price to report, so the show event is not
        // forwarded.
        if (mWinPriceResultJSON == null) return;
        if (mAdListener != null) mAdListener.biddershow(mWinPriceResultJSON);
    }

    /**
     * Display callbacks come later through FacebookInterstitialListener, not from this call.
     */
    public void showBidderInterstitial(String adUnitId) {
        if (mResultAd == null) return;

        // show is called only on a loaded ad. Otherwise the call does nothing.
        if (mResultAd instanceof InterstitialAd && ((InterstitialAd) mResultAd).isAdLoaded()) {
            ((InterstitialAd) mResultAd).show();
        }
    }

    /**
     * One listener per load; it reads mAdListener at each event.
     */
    class FacebookInterstitialListener implements InterstitialAdListener {
        String adUnitId;

        public FacebookInterstitialListener(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Display order: the price goes out through biddershow first, then
            // onInterstitialDisplayed.
            showInterstitialCallback(adUnitId, FacebookInterstitialListener.class.getSimpleName());
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Dismissal carries no price and is forwarded as is.
            if (mAdListener != null) {
                mAdListener.onInterstitialDismissed();
            }
        }

        @Override
        public void onError(Ad ad, com.facebook.ads.AdError adError) {
            if (mAdListener != null) {
                // Load and playback errors both arrive here; no fill maps to NoFill, and all
                // others map to AdLoadFail.
                mAdListener.onError(Utils.convertAdError(adError));
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {

            // Stored before the callbacks so isValid and showBidderInterstitial see the ad when the
            // listener reacts.
            mResultAd = ad;

            // Load order: bidderLoadSuccess with the price first, then onAdLoaded.
            winPriceResultLoadSuccess();

            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (mAdListener != null) {
                // Clicks and impressions are forwarded without price data.
                mAdListener.onAdClicked();
            }

        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (mAdListener != null) {
                mAdListener.onLoggingImpression();
            }
        }
    }

    private void showInterstitialCallback(String adUnitId, String name) {

        if (LogUtil.isShowLog()) LogUtil.i(TAG, name + "  Interstitial Displayed");
        // An exception thrown by a listener here is caught and logged, so it stops at this
        // callback.
        try {

            winPriceResultShowSuccess();

            if (mAdListener != null)
                mAdListener.onInterstitialDisplayed();

        } catch (Exception e) {
            LogUtil.w(TAG, "showInterstitalCallback ()  exception = " + e.getMessage());
        }
    }

    private Context getBaseContext() {
        // Null until the application is registered with AppStatus; the callers here check it for
        // null before use.
        return AppStatus.getInstance().getApplication();
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
    }

    public void setAppId(String mAppId) {
        this.mAppId = mAppId;
    }

    public void notifyBiddingKit(String adUnitId) {
        try {
            // A cancelled AsyncTask does not call onPostExecute, so a token that arrives late
            // cannot start another auction.
            if (mBidTokenTask != null) {
                // cancel(true) may also interrupt the token fetch if it is still running.
                mBidTokenTask.cancel(true);
            }

            // No auction has been won yet, so there is nothing to report.
            if (mWaterfallEntry == null) {
                return;
            }

            if (mAuction != null) {

                if (LogUtil.isShowLog())
                    LogUtil.i(TAG, "notifyBiddingKit() notify  third_ad_platfrom  interstital  winner  , entry_name = " + mWaterfallEntry.getEntryName() + " , ecpm_cents = " + mWaterfallEntry.getCPMCents());

                mAuction.notifyDisplayWinner(mWaterfallEntry); //  通知biddingkit 竞胜的竞价源

            }

        } catch (Exception e) {
            // Any failure is printed and logged, never thrown to the caller.
            e.printStackTrace();
            LogUtil.e(TAG, "notifyBiddingKit()   interstitial exception = " + e.getMessage());
        }
    }

}
