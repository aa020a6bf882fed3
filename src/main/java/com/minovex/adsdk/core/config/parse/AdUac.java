/*
 * Parses the UAC JSON leniently and never throws. The fields start at version "0", an empty day
 * map and an empty repeat list, and are then overwritten from the JSON. On any exception the stack
 * trace is printed and whatever was filled so far is returned.
 */
package com.minovex.adsdk.core.config.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUac {
    public String mUacVersionId;
    public JSONObject mUacLtvDays;
    public List<Double> mUacLtvRepeat;

    public static AdUac fromString(String adUacJsonStr) {
        AdUac uac = new AdUac();
        uac.mUacVersionId = "0";
        uac.mUacLtvDays = new JSONObject();
        uac.mUacLtvRepeat = new ArrayList<>();

        try {
            JSONObject adUacJson = new JSONObject(adUacJsonStr);
            uac.mUacVersionId = adUacJson.optString("uacVersionId", "0");

            JSONObject  uacLtvDaysObj = adUacJson.optJSONObject("uacLtvDays");
            if (uacLtvDaysObj == null){
                uacLtvDaysObj = new JSONObject();
            }
            uac.mUacLtvDays = uacLtvDaysObj;

            JSONArray uacLtvRepeatArray = adUacJson.optJSONArray("uacLtvRepeat");
            if (uacLtvRepeatArray != null) {
                for (int i = 0; i < uacLtvRepeatArray.length(); i++) {
                    // getDouble throws on a non-numeric element, which ends the loop, so [1.5,
                    // "x", 2] leaves only 1.5 in the list.
                    uac.mUacLtvRepeat.add(uacLtvRepeatArray.getDouble(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uac;
    }
}
