/*
 * Holds one parsed domain entry; fromJson is the only place its fields get set, and the getters
 * expose them read-only.
 */
package com.minovex.adsdk.core.config.parse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of domain_config.json: an asset ad config and the lowest app version code it is for.
 */
public class AdUserDomain {
    private String mDomainName;
    private String mAssetConfigFileName;
    private long mMinVersion;

    public static AdUserDomain fromJson(JSONObject json) throws JSONException {
        AdUserDomain domain = new AdUserDomain();
        // Both names are required, and a missing one throws JSONException.
        domain.mDomainName = json.getString("domainName");
        domain.mAssetConfigFileName = json.getString("assetConfigFileName");
        // Optional; without it the domain applies from version code 0 on.
        domain.mMinVersion = json.optLong("minVersion", 0);
        return domain;
    }

    public String getDomainName() {
        return mDomainName;
    }

    public String getAssetConfigFileName() {
        return mAssetConfigFileName;
    }

    public long getMinVersion() {
        return mMinVersion;
    }
}
