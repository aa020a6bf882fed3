/*
 * Reads the app's version code as a long and checks it against each domain's minVersion.
 */
package com.minovex.adsdk.core.area.compare;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.core.area.IAreaCompare;
import com.minovex.adsdk.core.config.parse.AdUserDomain;
import com.minovex.adsdk.utils.PackageUtils;

/**
 * A domain is for app version codes from its minVersion on; the highest matching minVersion wins.
 */
public class MinVersionCompare implements IAreaCompare {

    @Override
    public boolean isDomainConfigNotMatching(InitParameter initParameter, AdUserDomain domain) {
        long versionCode;
        try {
            versionCode = Long.parseLong(PackageUtils.getAppVersionCode(initParameter.getContext()));
        } catch (NumberFormatException e) {
            // A version code that does not parse as a number rules out every domain.
            return true;
        }
        // Example: version code 120 rejects a domain with minVersion 150 but accepts one with 100
        // or 120.
        return versionCode < domain.getMinVersion();
    }

    @Override
    public boolean switchDomain(AdUserDomain candidate, AdUserDomain current) {
        // Strictly greater, so on a tie the current domain is kept.
        return candidate.getMinVersion() > current.getMinVersion();
    }
}
