/*
 * Turns an ad-config JSON string into a tree of plain objects. AdConfig holds the config id, the
 * A/B tag, a list of placements and a list of per-network app credentials, and each placement
 * holds its candidate ad units. fromString reads the top level and hands every array element to
 * the matching nested fromJson. Each fromJson reads its own keys and validates them through
 * CheckAdConfig. Parsing either returns a fully built tree or throws: JSONException for a missing
 * or mistyped required key, and IllegalArgumentException for a value CheckAdConfig rejects.
 */
package com.minovex.adsdk.core.config.parse;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置，包含多个投放位和多个平台配置，一个投放位包含多个广告单元
 */
public class AdConfig {

    public String mConfigId;
    public String mABTestTag;
    public List<PlacementConfig> mPlacementConfigs;
    public List<PlatformConfig> mPlatformConfigs;

    public static final String CONFIG_ID = "configId";
    public static final String CONFIG_ABTEST_TAG = "adAbTestTag";
    public static final String CONFIG_PLACEMENTS = "placements";
    public static final String CONFIG_NETWORK_CONFIG = "networkConfig";

    /**
     * Null or empty input is rejected before any JSON parsing. Unlike CheckAdConfig.checkConfig,
     * an empty "placements" array is accepted here and yields an empty list.
     */
    public static AdConfig fromString(String configStr) throws JSONException {
        if (TextUtils.isEmpty(configStr)) {
            throw new IllegalArgumentException("ad config is empty!!!");
        }
        AdConfig config = new AdConfig();
        JSONObject config_json = new JSONObject(configStr);
        // A missing configId defaults to empty, so it fails the check below with
        // IllegalArgumentException instead of a JSONException. The A/B tag is never checked and
        // may stay empty.
        config.mConfigId = config_json.optString(CONFIG_ID, "");
        config.mABTestTag = config_json.optString(CONFIG_ABTEST_TAG, "");
        CheckAdConfig.checkString(CONFIG_ID, config.mConfigId);

        config.mPlacementConfigs = new ArrayList<>();
        // placements is required: getJSONArray throws JSONException when the key is absent or is
        // not an array.
        JSONArray placements_json = config_json.getJSONArray(CONFIG_PLACEMENTS);
        for (int i = 0; i < placements_json.length(); i++) {
            JSONObject placement_json = placements_json.getJSONObject(i);
            config.mPlacementConfigs.add(PlacementConfig.fromJson(placement_json));
        }

        config.mPlatformConfigs = new ArrayList<>();
        // "networkConfig" is optional: without it the list stays empty.
        JSONArray platformsJson = config_json.optJSONArray(CONFIG_NETWORK_CONFIG);
        for (int i = 0; platformsJson != null && i < platformsJson.length(); i++) {
            JSONObject platformJson = platformsJson.getJSONObject(i);
            config.mPlatformConfigs.add(PlatformConfig.fromJson(platformJson));
        }

        return config;
    }

    public static class PlacementConfig {
        public String mPlacementType;
        public String mPlacementId;
        public List<OptionAdUnitsConfig> mOptionAdUnitsConfigs;
        public int mBannerRefreshSeconds;
        public int mAutoLoadSeconds;
        public int mSampleSize;

        public static PlacementConfig fromJson(JSONObject json_obj) throws JSONException {
            PlacementConfig config = new PlacementConfig();
            config.mPlacementType = json_obj.getString("placementType");
            config.mPlacementId = json_obj.getString("placementName");
            // Absent timing and sample values fall back to 30, 60 and 2000. Unlike the strings
            // they are not validated, so zero or negative values from the JSON pass through.
            config.mBannerRefreshSeconds = json_obj.optInt("bannerRefreshSeconds", 30);
            config.mAutoLoadSeconds = json_obj.optInt("autoLoadSeconds", 60);
            config.mSampleSize = json_obj.optInt("sampleSize", 2000);

            CheckAdConfig.checkString("placementType", config.mPlacementType);
            CheckAdConfig.checkString("placementName", config.mPlacementId);

            config.mOptionAdUnitsConfigs = new ArrayList<>();
            JSONArray adUnitsJson = json_obj.getJSONArray("optionAdUnits");
            for (int i = 0; i < adUnitsJson.length(); i++) {
                JSONObject adUnitJson = adUnitsJson.getJSONObject(i);
                config.mOptionAdUnitsConfigs.add(OptionAdUnitsConfig.fromJson(adUnitJson));
            }
            return config;
        }
    }

    public static class OptionAdUnitsConfig {
        public String adUnitId;
        public String adUnitPlatform;
        public int adUnitPriority;
        public double ecpm;
        public String customGroupName = "";
        public String adType = "";
        public String idType;

        /**
         * Every key read here is in effect required. A missing priority or price defaults to 0,
         * which checkInt and checkDouble reject, and a missing groupName, adType or idType
         * defaults to empty, which checkString rejects. adUnitId is trimmed before its check, so "
         * x " becomes "x" and an all-space id fails. The field initialisers are always
         * overwritten.
         */
        public static OptionAdUnitsConfig fromJson(JSONObject json_obj) throws JSONException {
            OptionAdUnitsConfig config = new OptionAdUnitsConfig();
            config.adUnitId = json_obj.getString("adUnitId").trim();
            config.adUnitPlatform = json_obj.getString("requestNetwork");
            CheckAdConfig.checkString("adUnitId", config.adUnitId);
            CheckAdConfig.checkString("requestNetwork", config.adUnitPlatform);

            config.adUnitPriority = json_obj.optInt("priority", 0);
            CheckAdConfig.checkInt("priority", config.adUnitPriority);

            config.ecpm = json_obj.optDouble("price", 0);
            CheckAdConfig.checkDouble("price", config.ecpm);

            config.customGroupName = json_obj.optString("groupName", "");
            CheckAdConfig.checkString("groupName", config.customGroupName);

            config.adType = json_obj.optString("adType", "");
            CheckAdConfig.checkString("adType", config.adType);

            config.idType = json_obj.optString("idType","");
            CheckAdConfig.checkString("idType",config.idType);
            return config;
        }
    }

    /**
     * Network credentials: only requestNetwork is required, while appId, appKey, appSign and
     * userId default to empty and are not checked.
     */
    public static class PlatformConfig {
        public String mPlatform;
        public String mAppId;
        public String mAppKey;
        public String mUserID;
        public String mAppSign;

        public static PlatformConfig fromJson(JSONObject json_obj) throws JSONException {
            PlatformConfig config = new PlatformConfig();
            config.mPlatform = json_obj.getString("requestNetwork");
            config.mAppId = json_obj.optString("appId", "");
            config.mAppKey = json_obj.optString("appKey", "");
            config.mAppSign = json_obj.optString("appSign", "");
            config.mUserID = json_obj.optString("userId", "");
            return config;
        }

        /**
         * The map keys are spelled differently from the JSON keys ("appId" becomes "appID",
         * "userId" becomes "userID"), and the network name is left out.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>(4);
            map.put("appID", mAppId);
            map.put("appKey", mAppKey);
            map.put("appSign", mAppSign);
            map.put("userID", mUserID);
            return map;
        }
    }
}
