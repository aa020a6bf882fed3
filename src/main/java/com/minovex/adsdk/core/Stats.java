/*
 * Turns ad SDK lifecycle moments into named analytics events and passes each one, as an Android
 * Bundle, to the IEventListener given to setEventListener. The moments covered are core init,
 * config and adapter errors, bid and network requests, fills and fill errors, shows, clicks,
 * closes, rewards, readiness checks, banner timing, mediation callbacks, revenue and UAC
 * thresholds. Each public reporter finds the ad unit and placement in DataRepository and the
 * session, request, position and show ids in StatsIdStore. It fills a fresh Bundle with the shared
 * fields, then calls statsEvent, which drops the event when no listener is set, can log it, and
 * posts the send through ExecutorUtils. Requests, fills and fill errors of unsampled placements
 * are never sent and are only logged when debug logging is on. Most reporters catch and print
 * every exception, so a failure inside them does not reach the caller.
 */
package com.minovex.adsdk.core;

import android.os.Bundle;
import android.util.Log;

import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.ExecutorUtils;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.utils.BiddingUtils;
import com.minovex.adsdk.utils.PackageUtils;
import com.minovex.adsdk.utils.SampleUtils;

import org.json.JSONObject;

/**
 * 数据埋点工具，框架自身的埋点数据都通过此类发送，客户端需要在初始化时设置数据接收类 IEventListener
 */
public class Stats {
    /**
     * Log tag for the error lines written when an ad unit or placement id cannot be found; no
     * event is sent in those cases.
     */
    private static final String TAG = "ADSDK.Stats";

    /**
     * These strings are the exact event names passed to IEventListener.sendEvent, so renaming one
     * changes what every receiver sees.
     */
    private static final String EVENT_CORE_INIT = "adsdk_core_init";
    private static final String EVENT_CORE_INIT_ERROR = "adsdk_core_init_error";
    private static final String EVENT_CONFIG_UPDATE_ERROR = "adsdk_config_update_error";
    private static final String EVENT_CONFIG_PRICE_GET_ERROR = "adsdk_price_get_error";
    private static final String EVENT_ADAPTER_INIT_ERROR = "adsdk_adapter_init_error";
    private static final String EVENT_CONFIG_UAC_GET_ERROR = "adsdk_uac_get_error";

    private static final String EVENT_BID_REQUEST = "adsdk_ad_bid_request";
    private static final String EVENT_BID_FILL = "adsdk_ad_bid_fill";

    private static final String EVENT_AD_REQUEST = "adsdk_ad_request";
    private static final String EVENT_AD_FILL = "adsdk_ad_fill";
    private static final String EVENT_AD_FILL_ERROR = "adsdk_ad_fill_error";
    private static final String EVENT_AD_SHOW = "adsdk_ad_show";
    private static final String EVENT_SHOW_TIMING = "adsdk_ad_show_timing";

    private static final String EVENT_MEDIATION_RECEIVED = "adsdk_mediation_callback_received";
    private static final String EVENT_AD_CLICK = "adsdk_ad_click";
    private static final String EVENT_AD_REWARD_RECEIVED = "adsdk_rewarded_callback_received";
    private static final String EVENT_AD_CLOSE = "adsdk_ad_close";
    private static final String EVENT_AD_IMPRESSION = "ad_impression";
    private static final String EVENT_SHOW_CALLBACK_RECEIVED = "adsdk_show_callback_received";//当广告实际展示出来的时候抛出

    private static final String EVENT_BANNER_DURATION = "adsdk_banner_duration";
    private static final String EVENT_AD_READY = "adsdk_ad_is_ready";


    /**
     * Prefixes only: statsUACDayReport appends the cohort and statsUACRepeatReport appends the
     * scaled threshold to form the full event name.
     */
    private static final String EVENT_ADSDK_UAC_LIMIT_PREFIX = "grt_25_adsvalue_";
    private static final String EVENT_ADSDK_UAC_REPEAT_PREFIX = "grt_30_adsvalue_";


    /**
     * A static boolean starts as false, so statsAdImpression sends nothing until
     * setStatsAdImpression(true) is called.
     */
    private static boolean isStatsAdImpression;
    /**
     * Stays null until setEventListener runs; while it is null, statsEvent discards every event.
     * statsEvent reads the field once per event.
     */
    private static IEventListener sEventListener;


    public static void setStatsAdImpression(boolean flag) {
        isStatsAdImpression = flag;
    }

    public static void setEventListener(IEventListener listener) {
        sEventListener = listener;
    }

    /**
     * core开始初始化时调用
     */
    public static void statsCoreInit() {
        // Besides config id and session id, the init event carries the SIM country, a sample
        // number from SampleUtils and the device RAM from PackageUtils. Any exception from these
        // lookups is printed and the event is skipped.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());

            // 国家：country，随机数：sample_number，RAM值：RAM
            String country = PackageUtils.getSimCountry(AppStatus.getInstance().getApplication());
            bundle.putString("country", country);
            int number = SampleUtils.getRandomNumberForSample();
            bundle.putInt("sample_number", number);
            double phoneRAM = PackageUtils.getDeviceRAM(AppStatus.getInstance().getApplication());
            bundle.putDouble("RAM", phoneRAM);

            statsEvent(EVENT_CORE_INIT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 框架初始化失败时调用
     *
     * @param errorCode    错误码
     * @param errorMessage 错误原因
     */
    public static void statsCoreInitError(int errorCode, String errorMessage) {
        // Carries no config_id, unlike the config and adapter error events. The int code goes
        // through String.valueOf, so error_code has the same string type as in the other error
        // events.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            // 国家：country，随机数：sample_number
            String country = PackageUtils.getSimCountry(AppStatus.getInstance().getApplication());
            bundle.putString("country", country);
            int number = SampleUtils.getRandomNumberForSample();
            bundle.putInt("sample_number", number);

            bundle.putString("error_code", String.valueOf(errorCode));
            bundle.putString("error_message", errorMessage);
            statsEvent(EVENT_CORE_INIT_ERROR, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新配置失败时调用
     *
     * @param errorCode    错误码
     * @param errorMessage 错误原因
     */
    public static void statsConfigUpdateError(String errorCode, String errorMessage) {
        // Config update failures: config and session ids plus the caller's code and message, both
        // passed through unchanged.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("error_code", errorCode);
            bundle.putString("error_message", errorMessage);
            statsEvent(EVENT_CONFIG_UPDATE_ERROR, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields as statsConfigUpdateError; only the event name differs, so receivers tell price
     * failures apart by name alone.
     */
    public static void statsPriceGetError(String errorCode, String errorMessage) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("error_code", errorCode);
            bundle.putString("error_message", errorMessage);
            statsEvent(EVENT_CONFIG_PRICE_GET_ERROR, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same field layout as the config and price errors, under its own event name.
     */
    public static void statsUacGetError(String errorCode, String errorMessage) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("error_code", errorCode);
            bundle.putString("error_message", errorMessage);
            statsEvent(EVENT_CONFIG_UAC_GET_ERROR, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param primaryNetwork 当前广告的网络平台名称
     * @param errorCode      错误码
     * @param errorMessage   错误原因
     */
    public static void statsAdapterInitError(String primaryNetwork, String errorCode, String errorMessage) {
        // Adds primary_network, the caller-supplied network name, to the usual config, session and
        // error fields.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("primary_network", primaryNetwork);
            bundle.putString("error_code", errorCode);
            bundle.putString("error_message", errorMessage);
            statsEvent(EVENT_ADAPTER_INIT_ERROR, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请竞价广告时触发
     *
     * @param adUnitId  广告单元 ID
     * @param requestId 请求 ID
     */
    public static void statsBidRequest(String adUnitId, String requestId) {
        // Only bidding units are reported here, and statsNetworkRequest returns early for bidding
        // units, so a given unit's request reaches at most one of the two request events.
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            // An unknown unit id only writes an error log, and no event is produced. The same
            // guard appears in most per-unit reporters below.
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            if (!BiddingUtils.isBiddingNetwork(adUnit)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);
            statsEvent(EVENT_BID_REQUEST, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请非竞价广告时触发
     *
     * @param adUnitId  广告单元 ID
     * @param requestId 请求 ID
     */
    public static void statsNetworkRequest(String adUnitId, String requestId) {
        // Reports requests of non-bidding units. A sampled placement sends the event. An unsampled
        // one only logs it, under the ADEVENT_NOT_SEND tag, when debug logging is on.
        try {
            Bundle bundle = new Bundle();
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            if (BiddingUtils.isBiddingNetwork(adUnit)) {
                return;
            }


            PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(adUnit.getPlacementId());
            // Unsampled placements are only logged, and only when BaseMinovexAd.isShowLog() is on.
            // A null placement unit throws here and is swallowed by the catch.
            if (!placementAdUnit.isSampleChoose()) {
                if (BaseMinovexAd.isShowLog()) {
                    bundle.putString("config_id", DataRepository.get().getConfigId());
                    bundle.putString("sdk_version", "4.1.4.0");
                    bundle.putString("primary_network", adUnit.getPlatform().getName());
                    bundle.putString("ad_unit_id", adUnitId);
                    bundle.putString("placement", adUnit.getPlacementId());
                    bundle.putString("ad_session_id", StatsIdStore.get().getSid());
                    bundle.putString("ad_request_id", requestId);
                    // floor_price is the unit's configured ecpm and current_high_price is the
                    // unit's current high price at request time.
                    bundle.putDouble("floor_price", adUnit.getEcpm());
                    bundle.putDouble("current_high_price", adUnit.getCurrentHighPrice());

                    logEvent(EVENT_AD_REQUEST, bundle, false);
                }
                return;
            }
            // Sampled path: the same fields as the logged branch, but sent through statsEvent.
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);
            bundle.putDouble("floor_price", adUnit.getEcpm());
            bundle.putDouble("current_high_price", adUnit.getCurrentHighPrice());

            statsEvent(EVENT_AD_REQUEST, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 竞价结束时触发
     *
     * @param adUnitId  广告单元 ID
     * @param requestId 请求 ID
     * @param json      竞价结果，包含 winbidder、ecpm、cost_seconds
     */
    public static void statsBidFill(String adUnitId, String requestId, JSONObject json) {
        try {
            // Bid results are reported only for bidding units; other units return without logging.
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            if (!BiddingUtils.isBiddingNetwork(adUnit)) {
                return;
            }
            // A missing winbidder becomes an empty string, and a missing ecpm becomes 0.
            String secondary_network = json.optString("winbidder", "");

            double ecpm = json.optDouble("ecpm", 0);


            // This optDouble has no fallback, and org.json returns NaN when the key is missing or
            // not numeric, so duration can be NaN.
            double cost_seconds = json.optDouble("cost_seconds");


            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);
            bundle.putString("secondary_network", secondary_network);

            double adValue = ecpm;
            if (BiddingUtils.isFacebookBiddingNetwork(adUnit)) {
                adValue = ecpm * Math.abs(requestId.hashCode());
            }
            bundle.putDouble("ad_value", adValue);

            bundle.putDouble("duration", cost_seconds);
            statsEvent(EVENT_BID_FILL, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广告成功加载时触发
     *
     * @param requestId        请求广告的 ID
     * @param adUnitId         广告单元 ID
     * @param duration_seconds 加载耗时
     */
    public static void statsADFill(String adUnitId, String requestId, long duration_seconds) {
        try {

            // No null check here: an unknown unit id or placement throws at the next calls, the
            // catch prints it, and no fill event is sent or logged.
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(adUnit.getPlacementId());


            boolean isNeedSend = placementAdUnit.isSampleChoose();//是否需要发送数据

            // Bidding units always send their fill, even on unsampled placements. For example, an
            // unsampled placement whose unit bids still yields a sent adsdk_ad_fill, while a
            // non-bidding unit on it is only logged.
            if (BiddingUtils.isBiddingNetwork(adUnit)) {
                isNeedSend = true;
            }

            if (!isNeedSend) {
                // This path checks LogUtil.isShowLog, while the request and fill-error paths check
                // BaseMinovexAd.isShowLog.
                if (LogUtil.isShowLog()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("config_id", DataRepository.get().getConfigId());
                    bundle.putString("sdk_version", "4.1.4.0");
                    bundle.putString("primary_network", adUnit.getPlatform().getName());
                    bundle.putString("ad_unit_id", adUnitId);
                    bundle.putString("placement", adUnit.getPlacementId());
                    bundle.putString("ad_session_id", StatsIdStore.get().getSid());
                    bundle.putString("ad_request_id", requestId);
                    // The long duration is stored as a double, so receivers see the same numeric
                    // type as in the bid fill event.
                    bundle.putDouble("duration", duration_seconds);

                    logEvent(EVENT_AD_FILL, bundle, false);
                }
                return;
            }


            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);
            bundle.putDouble("duration", duration_seconds);

            statsEvent(EVENT_AD_FILL, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 广告加载失败时触发
     *
     * @param requestId        请求广告的 ID
     * @param adUnitId         广告单元 ID
     * @param duration_seconds 加载耗时
     * @param error            错误码
     */
    public static void statsADFillError(String adUnitId, String requestId, AdError error, long duration_seconds) {
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }

            PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(adUnit.getPlacementId());
            // An error is sent only when the placement is sampled and the error is not NoFill. For
            // example, a NoFill on a sampled placement, or any error on an unsampled one, goes to
            // the debug log at most.
            if (placementAdUnit.isSampleChoose() && error != AdError.NoFill) {
                Bundle bundle = new Bundle();
                bundle.putString("config_id", DataRepository.get().getConfigId());
                bundle.putString("sdk_version", "4.1.4.0");
                bundle.putString("primary_network", adUnit.getPlatform().getName());
                bundle.putString("ad_unit_id", adUnitId);
                bundle.putString("placement", adUnit.getPlacementId());
                bundle.putString("ad_session_id", StatsIdStore.get().getSid());
                bundle.putString("ad_request_id", requestId);
                bundle.putDouble("duration", duration_seconds);
                // The code is joined with an empty string, so error_code is a string here as in
                // the other error events.
                bundle.putString("error_code", error.getCode() + "");
                bundle.putString("error_message", error.getErrorMessageForFirebase());

                statsEvent(EVENT_AD_FILL_ERROR, bundle);
            } else {
                if (BaseMinovexAd.isShowLog()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("config_id", DataRepository.get().getConfigId());
                    bundle.putString("sdk_version", "4.1.4.0");
                    bundle.putString("primary_network", adUnit.getPlatform().getName());
                    bundle.putString("ad_unit_id", adUnitId);
                    bundle.putString("placement", adUnit.getPlacementId());
                    bundle.putString("ad_session_id", StatsIdStore.get().getSid());
                    bundle.putString("ad_request_id", requestId);
                    bundle.putDouble("duration", duration_seconds);
                    bundle.putString("error_code", error.getCode() + "");
                    bundle.putString("error_message", error.getErrorMessageForFirebase());

                    logEvent(EVENT_AD_FILL_ERROR, bundle, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在客户端调用广告展示时触发
     *
     * @param adUnitId  ad unit 的 ID
     * @param requestId 请求 ID
     */
    public static void statsADShow(String adUnitId, String requestId) {
        // Sent on every call with a known unit, with no sampling check, unlike requests and fills.
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);

            // The position must be read first because the show id is looked up by the pair of
            // placement and position.
            String positionId = StatsIdStore.get().getPosition(adUnit.getPlacementId());
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(adUnit.getPlacementId(), positionId);
            bundle.putString("ad_show_id", showId);
            statsEvent(EVENT_AD_SHOW, bundle);
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 展示回调被 dispatch
     *
     * @param adUnitId 广告单元 ID
     */
    public static void statsADShowCallBackReceived(String adUnitId, String requestId) {
        // Same fields as statsADShow, under the event for the show callback being dispatched. The
        // ids come from the same StatsIdStore lookups for the unit's placement.
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);

            String positionId = StatsIdStore.get().getPosition(adUnit.getPlacementId());
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(adUnit.getPlacementId(), positionId);
            bundle.putString("ad_show_id", showId);
            statsEvent(EVENT_SHOW_CALLBACK_RECEIVED, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户点击广告时触发（通过客户端）
     *
     * @param adUnitId 点击广告平台
     */
    public static void statsADClick(String adUnitId, String requestId) {
        // Click event: same shared fields and position and show ids as statsADShow, with no
        // sampling check.
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);

            String positionId = StatsIdStore.get().getPosition(adUnit.getPlacementId());
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(adUnit.getPlacementId(), positionId);
            bundle.putString("ad_show_id", showId);
            statsEvent(EVENT_AD_CLICK, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过客户端关闭广告时触发
     *
     * @param adUnitId 关闭广告平台名称
     */
    public static void statsADClose(String adUnitId, String requestId) {
        // Close event: the show fields plus how long the ad was on screen, measured from the show
        // timestamp in StatsIdStore.
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);

            String positionId = StatsIdStore.get().getPosition(adUnit.getPlacementId());
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(adUnit.getPlacementId(), positionId);
            bundle.putString("ad_show_id", showId);

            // The show timestamp is looked up by ad unit id, not by placement like the position
            // and show ids.
            long startTimestamp = StatsIdStore.get().getShowTimestamp(adUnitId);
            // -1 marks a missing show timestamp and is passed through. Otherwise the value is
            // milliseconds: shown at 10000 and closed at 13500 gives 3500.
            double duration = -1;
            if (startTimestamp != -1) {
                duration = System.currentTimeMillis() - startTimestamp;
            }

            bundle.putDouble("duration", duration);//广告关闭回调时
            statsEvent(EVENT_AD_CLOSE, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 奖励型广告在展示完毕给予奖励时触发
     *
     * @param adUnitId 触发奖励广告平台
     */
    public static void statsADRewardCallbackReceived(String adUnitId, String requestId) {
        // Reward event: the same shared fields and ids as statsADShow, sent for every known unit.
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("primary_network", adUnit.getPlatform().getName());
            bundle.putString("ad_unit_id", adUnitId);
            bundle.putString("placement", adUnit.getPlacementId());
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            bundle.putString("ad_request_id", requestId);

            String positionId = StatsIdStore.get().getPosition(adUnit.getPlacementId());
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(adUnit.getPlacementId(), positionId);
            bundle.putString("ad_show_id", showId);
            statsEvent(EVENT_AD_REWARD_RECEIVED, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * banner 广告的展示时长
     *
     * @param placement        广告位 ID
     * @param duration_seconds 展示时长
     */
    public static void statsBannerDuration(String placement, double duration_seconds) {
        // Keyed by placement alone. No ad unit is looked up, so the event has no primary_network,
        // ad_unit_id or ad_request_id.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("placement", placement);
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            String positionId = StatsIdStore.get().getPosition(placement);
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(placement, positionId);
            bundle.putString("ad_show_id", showId);

            // The caller's value is stored unchanged; no conversion is made here.
            bundle.putDouble("duration", duration_seconds);
            statsEvent(EVENT_BANNER_DURATION, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same placement-keyed ids as statsBannerDuration and adds a placement type.
     */
    public static void statsAdShowTiming(String placement) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            bundle.putString("placement", placement);
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            String positionId = StatsIdStore.get().getPosition(placement);
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(placement, positionId);
            bundle.putString("ad_show_id", showId);

            // The type is always the literal "banner", whatever placement is passed.
            bundle.putString("placement_type", "banner");

            statsEvent(EVENT_SHOW_TIMING, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查广告是否就绪时触发
     *
     * @param placement 广告位 ID
     * @param adUnitId  广告单元 ID，未准备好时为 void
     * @param ready     true 表示已准备好，false 表示没准备好
     */
    public static void statsADReady(String placement, String adUnitId, boolean ready) {
        try {
            // The ad unit is looked up only when ready is true. When ready is false, adUnitId is
            // ignored entirely.
            AdUnit adUnit = null;
            if (ready) {
                adUnit = DataRepository.get().getAdUnit(adUnitId);
            }

            // A ready result for an unknown unit is dropped with a log. A not-ready result is
            // still sent.
            if (ready && adUnit == null) {
                Log.e(TAG, "stats ad ready error ad unit not find  :" + adUnitId);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("config_id", DataRepository.get().getConfigId());
            bundle.putString("sdk_version", "4.1.4.0");
            // When not ready, network, unit id and request id are the literal "void", while
            // position and show id are still filled from the placement.
            bundle.putString("primary_network", (adUnit != null) ? adUnit.getPlatform().getName() : "void");
            bundle.putString("ad_unit_id", (adUnit != null) ? adUnit.getAdUnitId() : "void");
            bundle.putString("placement", placement);
            bundle.putString("ad_session_id", StatsIdStore.get().getSid());
            // The caller passes no request id, so it is read from StatsIdStore by the unit's own
            // id.
            bundle.putString("ad_request_id", (adUnit != null) ? StatsIdStore.get().getRequestId(adUnit.getAdUnitId()) : "void");

            String positionId = StatsIdStore.get().getPosition(placement);
            bundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(placement, positionId);
            bundle.putString("ad_show_id", showId);
            bundle.putString("ready_status", ready ? "ready" : "not_ready");

            statsEvent(EVENT_AD_READY, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当聚合层回调到 dispatch 时发送事件统计数据
     *
     * @param adUnitId  广告单元 ID
     * @param requestId 请求 ID
     * @param bundle    聚合层附带的参数
     */
    public static void statsMediationCallbackReceived(String adUnitId, String requestId, Bundle bundle) {
        try {
            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad show error ad unit not find  :" + adUnitId);
                return;
            }

            // The fields are copied into a new Bundle, so the caller's bundle gains no keys. Keys
            // set after putAll override caller keys of the same name; for example, a caller
            // "placement" is replaced by the unit's placement id.
            Bundle newBundle = new Bundle();
            newBundle.putAll(bundle);
            newBundle.putString("config_id", DataRepository.get().getConfigId());
            newBundle.putString("sdk_version", "4.1.4.0");
            newBundle.putString("primary_network", adUnit.getPlatform().getName());
            newBundle.putString("ad_unit_id", adUnitId);
            newBundle.putString("placement", adUnit.getPlacementId());
            newBundle.putString("ad_session_id", StatsIdStore.get().getSid());
            newBundle.putString("ad_request_id", requestId);

            String positionId = StatsIdStore.get().getPosition(adUnit.getPlacementId());
            newBundle.putString("position", positionId);
            String showId = StatsIdStore.get().getShowId(adUnit.getPlacementId(), positionId);
            newBundle.putString("ad_show_id", showId);
            // The "void" default is added only when the key is absent. A caller-supplied entry is
            // kept, even if its value is null.
            if (!newBundle.containsKey("secondary_ad_unit_id")) {
                newBundle.putString("secondary_ad_unit_id", "void");
            }
            statsEvent(EVENT_MEDIATION_RECEIVED, newBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广告收入埋点统计
     *
     * @param adUnitId   广告单元 ID
     * @param ecpm       千次展示收益
     */
    public static void statsAdImpression(String adUnitId, double ecpm) {
        try {
            // The flag is checked before any lookup, so a disabled impression costs nothing and
            // logs nothing.
            if (!isStatsAdImpression) {
                return;
            }

            AdUnit adUnit = DataRepository.get().getAdUnit(adUnitId);
            if (adUnit == null) {
                Log.e(TAG, "stats ad impression error ad unit not find  :" + adUnitId);
                return;
            }
            PlacementAdUnit placementAdUnit = DataRepository.get().getPlacementAdUnit(adUnit.getPlacementId());

            // Unlike the other reporters, a missing placement unit is checked explicitly here and
            // logged rather than left to throw.
            if (placementAdUnit == null) {
                Log.e(TAG, "stats ad impression error ad placementAdUnit not find  :" + adUnit.getPlacementId());
                return;
            }

            //ad + 平台 + 广告类型 +  广告位ID( mPlacementId) + adUnit收益
            Bundle bundle = new Bundle();
            bundle.putString("currency", "USD");
            // The ecpm is per thousand impressions, so one impression is worth ecpm / 1000: an
            // ecpm of 2.5 gives a value of 0.0025 USD.
            bundle.putDouble("value", ecpm / 1000.0);
            // ad_platform is always "in-house". The serving network goes under ad_source and the
            // placement id under ad_unit_name.
            bundle.putString("ad_platform", "in-house");

            bundle.putString("ad_source", adUnit.getPlatform().getName());
            bundle.putString("ad_format", adUnit.getAdType().name);
            bundle.putString("ad_unit_name", placementAdUnit.mPlacementId);

            statsEvent(EVENT_AD_IMPRESSION, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the daily lifetime value of a cohort under a per-cohort event name.
     */
    public static void statsUACDayReport(double value, String cohort, String livingDays, String livingDaysThreshold) {
        // This method and statsUACRepeatReport have no try/catch, so an exception from
        // DataRepository reaches the caller.
        Bundle bundle = new Bundle();
        // The value is stored as a string by concatenation, for example 1.5 becomes "1.5". The
        // config id goes under the key configId rather than config_id.
        bundle.putString("ad_ltv", "" + value);
        bundle.putString("currency", "USD");
        bundle.putString("sdk_version", "4.1.4.0");
        bundle.putString("configId", DataRepository.get().getConfigId());
        bundle.putString("living_days", livingDays);
        bundle.putString("living_days_threshold", livingDaysThreshold);
        // The cohort is appended as given: cohort "7" gives "grt_25_adsvalue_7", and a null cohort
        // gives "grt_25_adsvalue_null".
        statsEvent(EVENT_ADSDK_UAC_LIMIT_PREFIX + cohort, bundle);
    }

    /**
     * Unlike the day report, value is stored as a double under "value", and the threshold goes
     * into the event name instead of a field.
     */
    public static void statsUACRepeatReport(double uacCondition, double value) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putString("currency", "USD");
        bundle.putString("configId", DataRepository.get().getConfigId());
        bundle.putString("sdk_version", "4.1.4.0");
        // The event name carries the threshold scaled by 10000 and rounded. For example, 0.25
        // gives 2500, so the event is "grt_30_adsvalue_2500". Thresholds closer than 0.0001 share
        // a name.
        statsEvent(EVENT_ADSDK_UAC_REPEAT_PREFIX + Math.round(uacCondition * 10000.0), bundle);
    }

    private static void statsEvent(String event, Bundle bundle) {
        // With no listener set, every event is dropped silently, including the debug log. The
        // task keeps the listener of this moment.
        final IEventListener listener = sEventListener;
        if (listener == null) {
            return;
        }
        // The log is written on the calling thread before the send is queued, so the log order
        // follows the call order even though the send runs later.
        if (LogUtil.isShowLog()) {
            logEvent(event, bundle, true);
        }
        // The Bundle goes to the listener without a copy. Each reporter builds a fresh Bundle per
        // event, so no other reporter reuses it.
        ExecutorUtils.runExecutorService(() -> listener.sendEvent(event, bundle));
    }

    /**
     * Writes one line per key, such as "[ duration = 3.0 ] --> Double". The tag is
     * ADEVENT_REAL_SEND for events passed to the listener and ADEVENT_NOT_SEND for unsampled ones
     * that are only logged.
     */
    private static void logEvent(String eventName, Bundle bundle, boolean real) {
        StringBuilder logStringBuilder = new StringBuilder();
        logStringBuilder.append(eventName);
        logStringBuilder.append(":\n");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            logStringBuilder.append("[ ");
            logStringBuilder.append(key);
            logStringBuilder.append(" = ");
            logStringBuilder.append(value);
            logStringBuilder.append(" ]");
            logStringBuilder.append(" --> ");
            // A null value prints "null" both as the value and as its type.
            logStringBuilder.append(value == null ? "null" : value.getClass().getSimpleName());
            logStringBuilder.append("\n");
        }

        LogUtil.i(real ? "ADEVENT_REAL_SEND" : "ADEVENT_NOT_SEND", logStringBuilder.toString());

    }


}
