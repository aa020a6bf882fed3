/*
 * Holds static configuration that Unity sets before AdSdkBridge.init, which reads every getter
 * when it builds the SDK parameters. The init callback name is read again later, for init results
 * and for messages forwarded by EventBridge. The fields are plain statics without synchronization,
 * so values set after init reach only later reads.
 */
package com.dalriren.unity.adsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AdSdkBridgeSettings {

    private static boolean _isDebug = false;

    private static boolean _ShowLog = false;

    private static boolean _TestMode = false;

    private static String _localDomainConfigPath;

    private static String _productionId;

    private static String _localUacPath;

    private static boolean _forceLocal;

    private static boolean _statsAdImpression;

    /**
     * Name of the Unity object that receives init results and, through EventBridge, forwarded
     * events and properties.
     */
    private static String _initListenerCallback;

    private static String _campaignId;

    private static String _mediaSource;

    private static String _afStatus;

    /**
     * Passed to the SDK unchanged; it is 0 until set.
     */
    private static long _installTime;

    private static String _luid;

    /**
     * Raw JSON object text, parsed again on every getAbTestMap call and never cached.
     */
    private static String _abTestJson;

    public static boolean isDebug() {
        return _isDebug;
    }

    public static void setDebug(boolean debug) {
        _isDebug = debug;
    }

    public static boolean isShowLog() {
        return _ShowLog;
    }

    public static void setShowLog(boolean showLog) {
        _ShowLog = showLog;
    }

    public static boolean isTestMode() {
        return _TestMode;
    }

    public static void setTestMode(boolean testMode) {
        _TestMode = testMode;
    }

    public static String getProductionId() {
        return _productionId;
    }

    public static void setProductionId(String productionId) {
        _productionId = productionId;
    }

    public static String getLocalDomainConfigPath() {
        return _localDomainConfigPath;
    }

    public static void setLocalDomainConfigPath(String localDomainConfigPath) {
        _localDomainConfigPath = localDomainConfigPath;
    }

    public static String getLocalUacPath() {
        return _localUacPath;
    }

    public static void setLocalUacPath(String localUacPath) {
        AdSdkBridgeSettings._localUacPath = localUacPath;
    }

    public static boolean isForceLocal() {
        return _forceLocal;
    }

    public static void setForceLocal(boolean forceLocal) {
        AdSdkBridgeSettings._forceLocal = forceLocal;
    }

    public static boolean isStatsAdImpression() {
        return _statsAdImpression;
    }

    public static void setStatsAdImpression(boolean statsAdImpression) {
        AdSdkBridgeSettings._statsAdImpression = statsAdImpression;
    }

    public static String getInitListenerCallback() {
        return _initListenerCallback;
    }

    public static void setInitListenerCallback(String initListenerCallback) {
        AdSdkBridgeSettings._initListenerCallback = initListenerCallback;
    }

    public static String getCampaignId() {
        return _campaignId;
    }

    public static void setCampaignId(String campaignId) {
        AdSdkBridgeSettings._campaignId = campaignId;
    }

    public static String getMediaSource() {
        return _mediaSource;
    }

    public static void setMediaSource(String mediaSource) {
        AdSdkBridgeSettings._mediaSource = mediaSource;
    }

    public static String getAfStatus() {
        return _afStatus;
    }

    public static void setAfStatus(String afStatus) {
        AdSdkBridgeSettings._afStatus = afStatus;
    }

    public static long getInstallTime() {
        return _installTime;
    }

    public static void setInstallTime(long installTime) {
        AdSdkBridgeSettings._installTime = installTime;
    }

    public static String getLuid() {
        return _luid;
    }

    public static void setLuid(String _luid) {
        AdSdkBridgeSettings._luid = _luid;
    }

    public static void setAbTestJson(String _abTestJson) {
        AdSdkBridgeSettings._abTestJson = _abTestJson;
    }

    /**
     * Returns null for null or empty text, for text that is not a JSON object, or when any value
     * can't be read as an int, as with {"a":1,"b":true}. Otherwise each key maps to its int, so
     * {"a":1,"b":2} gives a two-entry map. getInt truncates fractional values, so 1.9 becomes 1.
     */
    public static Map<String, Integer> getAbTestMap() {
        if (TextUtils.isEmpty(_abTestJson)) {
            return null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(_abTestJson);
                Iterator<String> it = jsonObject.keys();
                Map<String, Integer> map = new HashMap<>();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, jsonObject.getInt(key));
                }
                return map;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


}
