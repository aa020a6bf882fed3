/*
 * Validates downloaded JSON before it is stored. Four primitive checks throw
 * IllegalArgumentException for empty strings, non-positive numbers or empty arrays, and three
 * walkers apply them to every nested entry of an ad config, a price list and a UAC document.
 * Missing or mistyped keys surface as JSONException from the get calls. The walkers therefore
 * never return a failure value: they either return normally or throw, and the remote processors
 * rely on this to abort before saving.
 */
package com.minovex.adsdk.core.config.parse;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckAdConfig {

    public final static int SDK_INIT_ERROR_CHECK_CONFIG = 0;
    public final static int SDK_INIT_ERROR_PARSE_CONFIG = SDK_INIT_ERROR_CHECK_CONFIG + 1;


    /**
     * Stricter than AdConfig.fromString: placements, each optionAdUnits and networkConfig must all
     * be present and non-empty. Every ad-unit key must exist rather than default, and each network
     * needs a non-empty appId.
     */
    public static void checkConfig(JSONObject ad_config_json) throws JSONException {
        String config_id = ad_config_json.getString("configId");
        checkString("configId", config_id);

        JSONArray placements_config = ad_config_json.getJSONArray("placements");
        checkArray("placements", placements_config);
        for (int i = 0; i < placements_config.length(); i++) {
            JSONObject placement = placements_config.getJSONObject(i);
            checkString("placementName", placement.getString("placementName"));
            checkString("placementType", placement.getString("placementType"));
            JSONArray adUnits_config = placement.getJSONArray("optionAdUnits");
            // The empty-units error is labelled with the placement name, so the message reads
            // "checkArray()  <placementName>  == empty".
            checkArray(placement.getString("placementName"), adUnits_config);
            for (int j = 0; j < adUnits_config.length(); j++) {
                JSONObject adUnit = adUnits_config.getJSONObject(j);

                checkString("adUnitId", adUnit.getString("adUnitId"));
                checkString("requestNetwork", adUnit.getString("requestNetwork"));
                checkString("adType", adUnit.getString("adType"));
                checkString("groupName", adUnit.getString("groupName"));
                checkInt("priority",adUnit.getInt("priority"));
                checkString("idType",adUnit.getString("idType"));

                checkDouble("price",adUnit.getDouble("price"));
            }
        }

        JSONArray network_config = ad_config_json.getJSONArray("networkConfig");
        checkArray("networkConfig", network_config);
        for (int i = 0; i < network_config.length(); i++) {
            JSONObject network = network_config.getJSONObject(i);
            checkString("requestNetwork", network.getString("requestNetwork"));
            checkString("appId", network.getString("appId"));
        }
    }

    public static void checkPrice(JSONArray source) throws JSONException {
        checkArray("price", source);
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            checkString("adUnitId", item.getString("adUnitId"));
            checkString("requestNetwork", item.getString("requestNetwork"));
            checkDouble("ecpm", item.getDouble("ecpm"));
        }
    }

    /**
     * uacVersionId is required, while uacLtvDays and uacLtvRepeat are optional. Each day must map
     * to an object of repeat keys to positive prices. For example, {"1":{"2":0}} fails with
     * "checkDouble()  2 == 0.0".
     */
    public static void checkUac(JSONObject source) throws JSONException {
        checkString("uacVersionId", source.getString("uacVersionId"));
        JSONObject uacLtvDays =  source.optJSONObject("uacLtvDays");
        if (uacLtvDays != null) {
            Iterator<String> dayIterator = uacLtvDays.keys();
            while (dayIterator.hasNext()) {
                String day = dayIterator.next();
                checkString("uacLtvDays", day);
                JSONObject uacLtvDay = uacLtvDays.getJSONObject(day);
                Iterator<String> repeatIterator = uacLtvDay.keys();
                while (repeatIterator.hasNext()) {
                    String repeat = repeatIterator.next();
                    checkString(day, repeat);
                    double price = uacLtvDay.getDouble(repeat);
                    checkDouble(repeat, price);
                }
            }
        }
        JSONArray uacLtvRepeatArray = source.optJSONArray("uacLtvRepeat");
        if (uacLtvRepeatArray != null) {
            for (int i = 0; i < uacLtvRepeatArray.length(); i++) {
                double price = uacLtvRepeatArray.getDouble(i);
                checkDouble("uacLtvRepeat", price);
            }
        }
    }


    /**
     * TextUtils.isEmpty is true only for null and zero length, so a whitespace-only string passes.
     */
    public static void checkString(String name, String str) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("checkString()  " + name + "  == empty");
        }
    }

    /**
     * Zero counts as invalid, so the smallest accepted priority is 1.
     */
    public static void checkInt(String name, int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("checkInt()  " +  name + " == " + number);
        }
    }

    public static void checkDouble(String name, double number) {
        if (number <= 0) {
            throw new IllegalArgumentException("checkDouble()  " +  name + " == " + number);
        }
    }

    /**
     * The array must not be null. Every caller here passes either a getJSONArray result or a value
     * already null-checked.
     */
    public static void checkArray(String name, JSONArray array) {
        if (array.length() == 0) {
            throw new IllegalArgumentException("checkArray()  " + name + "  == empty");
        }
    }

}
