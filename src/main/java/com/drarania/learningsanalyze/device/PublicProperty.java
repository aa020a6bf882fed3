/*
 * Holds one snapshot of the properties sent with events. It is made either from the device and app
 * (the Context constructor, then init) or from a stored snapshot's JSON. toJson and the entity
 * constructor use the same keys, so a snapshot written by toJson reads back unchanged. isSame
 * looks only at the app and device values, while the ids and attribution are compared one at a
 * time by their setters.
 */
package com.drarania.learningsanalyze.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drarania.learningsanalyze.repository.entity.PublicPropertiesEntity;
import com.drarania.learningsanalyze.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The properties sent with every event: the app and device values, and the ids and attribution
 * that arrive later. Each setter answers whether the value changed.
 */
public class PublicProperty {
    /**
     * These keys are the stored JSON format; renaming one makes older stored snapshots read back
     * null for that value.
     */
    private static final String APP_ID = "app_id";
    private static final String CHANNEL = "channel";
    private static final String OS_VERSION = "os_version";
    private static final String APP_VERSION = "app_version";
    private static final String PACKAGE_NAME = "package_name";
    private static final String DEVICE_MODEL = "device_model";
    private static final String DEVICE_LANGUAGE = "device_language";
    private static final String ADVERTISING_ID = "advertising_id";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String USER_PSEUDO_ID = "user_pseudo_id";
    private static final String LUID = "luid";
    private static final String LEARNINGS_ID = "learnings_id";
    private static final String AF_STATUS = "af_status";
    private static final String MEDIA_SOURCE = "media_source";
    private static final String CAMPAIGN_ID = "campaign_id";
    private static final String CAMPAIGN_NAME = "campaign_name";

    private String appId;
    private String channel;
    private String osVersion;
    private String appVersion;
    private String packageName;
    private String deviceModel;
    private String deviceLanguage;
    private String advertisingId;
    /**
     * A primitive, so it is false until set and never unknown.
     */
    private boolean limitAdTracking;
    private String userPseudoId;
    private String luid;
    private String learningsId;
    private String afStatus;
    private String mediaSource;
    private String campaignId;
    private String campaignName;

    public PublicProperty(Context context) {
        // Only package, model and language come from the device here. App id, channel and the
        // versions stay null until init, and the ids and attribution stay null until their setters
        // run.
        packageName = context.getPackageName();
        deviceModel = Build.MODEL;
        deviceLanguage = DeviceUtil.getLocalLanguage();
    }

    /**
     * The properties a stored snapshot holds.
     */
    public PublicProperty(PublicPropertiesEntity entity) {
        JSONObject jb = entity.toJson();
        // optString with a null fallback returns null for a missing key, which is how toJson
        // stores an unknown value, so null round-trips as null.
        appId = jb.optString(APP_ID, null);
        channel = jb.optString(CHANNEL, null);
        osVersion = jb.optString(OS_VERSION, null);
        appVersion = jb.optString(APP_VERSION, null);
        packageName = jb.optString(PACKAGE_NAME, null);
        deviceModel = jb.optString(DEVICE_MODEL, null);
        deviceLanguage = jb.optString(DEVICE_LANGUAGE, null);
        advertisingId = jb.optString(ADVERTISING_ID, null);
        // optBoolean falls back to false when the key is missing.
        limitAdTracking = jb.optBoolean(LIMIT_AD_TRACKING);
        userPseudoId = jb.optString(USER_PSEUDO_ID, null);
        luid = jb.optString(LUID, null);
        learningsId = jb.optString(LEARNINGS_ID, null);
        afStatus = jb.optString(AF_STATUS, null);
        mediaSource = jb.optString(MEDIA_SOURCE, null);
        campaignId = jb.optString(CAMPAIGN_ID, null);
        campaignName = jb.optString(CAMPAIGN_NAME, null);
    }

    /**
     * osVersion is the device's own (DeviceUtil); appVersion is the version the platform passes.
     */
    public void init(String appId, String channelName, String osVersion, String appVersion) {
        this.appId = appId;
        this.channel = channelName;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
    }

    /**
     * Compares only the app and device values, the ones a new start can change.
     */
    public boolean isSame(PublicProperty other) {
        // TextUtils.equals counts two nulls as equal and null against a value as different.
        // Example: two snapshots that differ only in advertising id or campaign name count as the
        // same.
        return TextUtils.equals(appId, other.appId)
                && TextUtils.equals(channel, other.channel)
                && TextUtils.equals(osVersion, other.osVersion)
                && TextUtils.equals(appVersion, other.appVersion)
                && TextUtils.equals(packageName, other.packageName)
                && TextUtils.equals(deviceModel, other.deviceModel)
                && TextUtils.equals(deviceLanguage, other.deviceLanguage);
    }

    public boolean setAdvertisingId(String advertisingId) {
        // Returns true only on a real change: null to "x" or "x" to null gives true, while null to
        // null or "x" to "x" gives false. The other string setters follow the same rule.
        if (TextUtils.equals(this.advertisingId, advertisingId)) {
            return false;
        }
        this.advertisingId = advertisingId;
        return true;
    }

    public boolean setLimitAdTracking(boolean limitAdTracking) {
        // Same rule for the flag: setting false when it is already false, as on a fresh object,
        // returns false.
        if (this.limitAdTracking == limitAdTracking) {
            return false;
        }
        this.limitAdTracking = limitAdTracking;
        return true;
    }

    public boolean setUserPseudoId(String userPseudoId) {
        if (TextUtils.equals(this.userPseudoId, userPseudoId)) {
            return false;
        }
        this.userPseudoId = userPseudoId;
        return true;
    }

    public boolean setLuid(String luid) {
        if (TextUtils.equals(this.luid, luid)) {
            return false;
        }
        this.luid = luid;
        return true;
    }

    public boolean setLearningsId(String learningsId) {
        if (TextUtils.equals(this.learningsId, learningsId)) {
            return false;
        }
        this.learningsId = learningsId;
        return true;
    }

    public boolean setAfStatus(String afStatus) {
        if (TextUtils.equals(this.afStatus, afStatus)) {
            return false;
        }
        this.afStatus = afStatus;
        return true;
    }

    public boolean setMediaSource(String mediaSource) {
        if (TextUtils.equals(this.mediaSource, mediaSource)) {
            return false;
        }
        this.mediaSource = mediaSource;
        return true;
    }

    public boolean setCampaignId(String campaignId) {
        if (TextUtils.equals(this.campaignId, campaignId)) {
            return false;
        }
        this.campaignId = campaignId;
        return true;
    }

    public boolean setCampaignName(String campaignName) {
        if (TextUtils.equals(this.campaignName, campaignName)) {
            return false;
        }
        this.campaignName = campaignName;
        return true;
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    /**
     * Unlike the setters above, this overwrites without comparing and reports nothing.
     */
    public void setDeviceLanguage(String deviceLanguage) {
        this.deviceLanguage = deviceLanguage;
    }

    /**
     * Values not known yet are left out.
     */
    public JSONObject toJson() {
        JSONObject jb = new JSONObject();
        try {
            // The left-out keys come from JSONObject.put removing a key when it is given null, so
            // no explicit null check is needed.
            jb.put(APP_ID, appId);
            jb.put(CHANNEL, channel);
            jb.put(OS_VERSION, osVersion);
            jb.put(APP_VERSION, appVersion);
            jb.put(PACKAGE_NAME, packageName);
            jb.put(DEVICE_MODEL, deviceModel);
            jb.put(DEVICE_LANGUAGE, deviceLanguage);
            jb.put(ADVERTISING_ID, advertisingId);
            // Written as a boolean every time, so limit_ad_tracking is always present, false when
            // unset.
            jb.put(LIMIT_AD_TRACKING, limitAdTracking);
            jb.put(USER_PSEUDO_ID, userPseudoId);
            jb.put(LUID, luid);
            jb.put(LEARNINGS_ID, learningsId);
            jb.put(AF_STATUS, afStatus);
            jb.put(MEDIA_SOURCE, mediaSource);
            jb.put(CAMPAIGN_ID, campaignId);
            jb.put(CAMPAIGN_NAME, campaignName);
        } catch (JSONException e) {
            // Only a non-finite number fails, and none is put here.
        }
        return jb;
    }
}
