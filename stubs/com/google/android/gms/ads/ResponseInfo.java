// Stand-in for the Google Mobile Ads SDK (not available here): the stand-in fills every ad itself.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return MobileAds.class.getName();
    }
}
