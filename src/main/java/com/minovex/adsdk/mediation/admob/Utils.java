/*
 * Package-private static helpers for error mapping and banner sizing.
 */
package com.minovex.adsdk.mediation.admob;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.AdError;

/**
 * Conversions between the Google Mobile Ads SDK and the mediation layer.
 */
class Utils {

    /** No fill becomes the shared NoFill; any other load error keeps its code and message. */
    static AdError convertAdError(LoadAdError error) {
        if (error.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
            return AdError.NoFill;
        }
        // Text format: Admob:errorCode=<code> msg : <message>.
        return AdError.AdLoadFail.extra("Admob:errorCode=" + error.getCode() + " msg : " + error.getMessage());
    }

    /** An anchored adaptive banner as wide as the screen. */
    static AdSize getAdSizeAdaptive() {
        // Needs the application to be set in AppStatus.
        Context context = AppStatus.getInstance().getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp with truncation: 1080 px at density 2.625 gives 411.43, so 411.
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        // The SDK picks the height for that width and for the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }
}
