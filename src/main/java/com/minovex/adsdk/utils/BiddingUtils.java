/*
 * Sorts ad units into bidding categories by platform, ad type and id type, and builds a bidder
 * summary for a placement. Remote bidding means the unit's id type equals "bidding". Local bidding
 * covers Facebook non-banner units and the APS, BIDMACHINE and LEARNINGS platforms, whatever their
 * id type. getBidderMsg walks the placement's units in list order and adds one JSON record per
 * unit through getBasicBidMsg.
 */
package com.minovex.adsdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.AdUnit;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.PlacementAdUnit;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiddingUtils {
    private static final String TAG = "ADSDK.BiddingUtils";
    /**
     * bidding的id_type标记
     */
    private static final String BIDDING_ID_TYPE = "bidding";

    /**
     * True when either the remote or the local rule matches, so a Facebook interstitial counts
     * even when its id type is not "bidding".
     */
    public static boolean isBiddingNetwork(AdUnit adUnit) {
        return isRemoteBiddingNetwork(adUnit) || isLocalBiddingNetwork(adUnit);
    }

    public static boolean isRemoteBiddingNetwork(AdUnit adUnit) {
        return TextUtils.equals(BIDDING_ID_TYPE, adUnit.getIdType());
    }

    private static boolean isLocalBiddingNetwork(AdUnit adUnit) {
        Platform platform = adUnit.getPlatform();
        return isFacebookBiddingNetwork(adUnit) ||
                platform == Platform.APS ||
                platform == Platform.BIDMACHINE ||
                platform == Platform.LEARNINGS;
    }

    /**
     * Matches Facebook non-banner units, or Mintegral banner, interstitial or rewarded units whose
     * id type is "bidding"; a Mintegral native unit with that id type does not match.
     */
    public static boolean isSpecialMethodBiddingNetwork(AdUnit adUnit) {
        Platform platform = adUnit.getPlatform();
        return isFacebookBiddingNetwork(adUnit) || (isSupportBiddingType(platform, adUnit.getAdType()) && isRemoteBiddingNetwork(adUnit));
    }

    /**
     * Mintegral的Banner、Interstitial、Rewarded支持bidding
     */
    private static boolean isSupportBiddingType(Platform platform, AdType adType) {
        return platform == Platform.MINTEGRAL && (adType == AdType.BANNER
                || adType == AdType.INTERSTITIAL
                || adType == AdType.REWARDED);
    }

    /**
     * Same as isBiddingNetwork without the APS, BIDMACHINE and LEARNINGS platforms: Facebook
     * non-banner units or any unit whose id type is "bidding".
     */
    public static boolean isNeedReLoadNetwork(AdUnit adUnit) {
        return isFacebookBiddingNetwork(adUnit) || isRemoteBiddingNetwork(adUnit);
    }

    /**
     * bidding的脸书ad，不包括Banner
     */
    public static boolean isFacebookBiddingNetwork(AdUnit adUnit) {
        return adUnit.getPlatform() == Platform.FACEBOOK && adUnit.getAdType() != AdType.BANNER;
    }

    /**
     * Every unit, bidding or not, goes into the "no_bidder" array in list order, so an empty unit
     * list yields {"no_bidder":[]}. A JSONException from any unit propagates and aborts the whole
     * summary. The elapsed time is logged only when LogUtil.isShowLog() is true.
     */
    public static JSONObject getBidderMsg(PlacementAdUnit placementAdUnit) throws JSONException {
        long currentMs = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();

        JSONArray array = new JSONArray();
        List<AdUnit> adUnitList = placementAdUnit.getAdUnits();
        int size = adUnitList.size();
        for (int i = 0; i < size; i++) {
            final AdUnit adUnit = adUnitList.get(i);
            BiddingUtils.getBasicBidMsg(array, adUnit);
        }

        jsonObject.put("no_bidder", array);
        if (LogUtil.isShowLog()) {
            Log.d(TAG, "getBidderMsg :" + (System.currentTimeMillis() - currentMs));
        }
        return jsonObject;
    }

    /**
     * Adds the record to the given array as a side effect; the app id is read from the platform
     * config that DataRepository holds under the platform's name.
     */
    private static JSONObject getBasicBidMsg(JSONArray jsonArray, AdUnit adUnit) throws JSONException {
        JSONObject bidMsg = new JSONObject();
        bidMsg.put("appid", DataRepository.get().getPlatformConfig(adUnit.getPlatform().getName()).mAppId);
        bidMsg.put("adunitid", adUnit.getAdUnitId());
        bidMsg.put("placementid", adUnit.getPlacementId());
        bidMsg.put("adtype", adUnit.getAdType().name);
        bidMsg.put("platfrom", adUnit.getPlatform().name);
        bidMsg.put("ecpm", adUnit.getEcpm());
        jsonArray.put(bidMsg);
        return bidMsg;
    }

}
