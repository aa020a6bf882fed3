/*
 * Copies the IAB consent values that a consent tool saved in the default SharedPreferences into
 * Unity Ads MetaData, and turns Unity load errors into the SDK's AdError. Each setter reads
 * preferences, decides a boolean and commits a MetaData entry only when the needed key is usable,
 * otherwise leaving Unity untouched.
 */
package com.minovex.adsdk.mediation.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.minovex.adsdk.common.util.AdError;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

/**
 * Consent and errors for Unity Ads. Consent comes from what the app's consent tool stored under
 * the IAB keys in the default preferences; without them nothing is passed on.
 */
class Utils {
    private static final String IAB_GDPR_APPLIES = "IABTCF_gdprApplies";
    private static final String IAB_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    private static final String IAB_US_PRIVACY = "IABUSPrivacy_String";

    /**
     * Where GDPR applies, consent is purpose 1 (store and access information) of the TCF string.
     */
    static void setGDPRConsent(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default 0 also covers a missing key, so gdpr consent is sent only when gdprApplies
        // is stored as 1.
        if (preferences.getInt(IAB_GDPR_APPLIES, 0) != 1) {
            return;
        }
        String purposes = preferences.getString(IAB_PURPOSE_CONSENTS, "");
        MetaData metaData = new MetaData(context);
        // The purpose consents are a string of 0s and 1s, one per purpose: "1011" gives true,
        // while the default "" gives false.
        metaData.set("gdpr.consent", purposes.startsWith("1"));
        metaData.commit();
    }

    /**
     * The US privacy string's third character is "Y" when the user opted out of the sale.
     */
    static void setCCPAConsent(Context context) {
        if (context == null) {
            return;
        }
        String usPrivacy = PreferenceManager.getDefaultSharedPreferences(context).getString(IAB_US_PRIVACY, "");
        // Skips absent or short strings, including the default "". For "1YNN", charAt(2) is 'N',
        // so consent is true; for "1YYN" it is false.
        if (usPrivacy.length() < 3) {
            return;
        }
        MetaData metaData = new MetaData(context);
        metaData.set("privacy.consent", usPrivacy.charAt(2) != 'Y');
        metaData.commit();
    }

    static AdError convertAdError(UnityAds.UnityAdsLoadError error, String message) {
        // Every Unity error maps to AdLoadFail; the error and the message appear only in the extra
        // text.
        return AdError.AdLoadFail.extra("Unity:errorCode=" + error + " msg :" + message);
    }
}
