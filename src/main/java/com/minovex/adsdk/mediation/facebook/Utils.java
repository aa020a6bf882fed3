/*
 * Static glue for the Audience Network adapter: test-device registration, error and banner-size
 * mapping, and a single destroy entry point for every ad object the adapter may hold.
 */
package com.minovex.adsdk.mediation.facebook;

import android.content.Context;
import android.provider.Settings;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.RewardedVideoAd;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.mediation.facebook.biddering.FacebookAbstractBidders;

/**
 * Conversions between Facebook Audience Network and the mediation layer, and the disposal of every
 * ad type the adapter loads.
 */
public class Utils {

    /** In test mode this device is registered as an Audience Network test device. */
    public static void addTestDevice() {
        // Outside test mode this returns before touching the context.
        if (!BaseMinovexAd.isTestMode()) {
            return;
        }
        Context context = AppStatus.getInstance().getApplication();
        // Needs the application from AppStatus; a null ANDROID_ID means nothing is registered.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            AdSettings.addTestDevice(androidId);
        }
    }

    /** No fill becomes the shared NoFill; any other error keeps its code and message. */
    public static AdError convertAdError(com.facebook.ads.AdError error) {
        if (error.getErrorCode() == com.facebook.ads.AdError.NO_FILL_ERROR_CODE) {
            return AdError.NoFill;
        }
        // Text format: Facebook:errorCode=<code> msg : <message>.
        return AdError.AdLoadFail.extra("Facebook:errorCode=" + error.getErrorCode() + " msg : " + error.getErrorMessage());
    }

    public static com.facebook.ads.AdSize getAdSize(BannerSize bannerSize) {
        // HEIGHT_MEDIUM gives the 90-high banner and HEIGHT_LARGE the 250-high rectangle; every
        // other value, null included, gives the 50-high banner.
        if (bannerSize == BannerSize.HEIGHT_MEDIUM) {
            return com.facebook.ads.AdSize.BANNER_HEIGHT_90;
        } else if (bannerSize == BannerSize.HEIGHT_LARGE) {
            return com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
        }
        return com.facebook.ads.AdSize.BANNER_HEIGHT_50;
    }

    /** Destroys a loaded or loading ad: any Audience Network ad type or a bidder wrapper. */
    public static void destroy(Object ad) {
        // Checked in order by runtime type; null or any other object matches no branch and is
        // ignored. A bidder wrapper goes to its own destroy, which for the interstitial also drops
        // its listener.
        if (ad instanceof RewardedVideoAd) {
            ((RewardedVideoAd) ad).destroy();
        } else if (ad instanceof InterstitialAd) {
            ((InterstitialAd) ad).destroy();
        } else if (ad instanceof NativeAdBase) {
            ((NativeAdBase) ad).destroy();
        } else if (ad instanceof AdView) {
            ((AdView) ad).destroy();
        } else if (ad instanceof FacebookAbstractBidders) {
            ((FacebookAbstractBidders) ad).destroy();
        }
    }
}
