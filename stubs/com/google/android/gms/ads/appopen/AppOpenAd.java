// Stand-in for the Google Mobile Ads SDK (not available here): an app-open ad. A load fills for a
// non-empty ad unit id; a show runs shown, impression, then dismissed.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandIn;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private final String adUnitId;
    private FullScreenContentCallback callback;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        StandIn.post(() -> {
            LoadAdError error = StandIn.loadError(adUnitId);
            System.out.println("[admob] app-open " + adUnitId + (error == null ? " loaded" : " failed: " + error));
            if (error == null) {
                loadCallback.onAdLoaded(new AppOpenAd(adUnitId));
            } else {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The activity is ignored and every call shows again, whereas the SDK presents over the
     * activity and fails a second show of one ad.
     */
    public void show(Activity activity) {
        StandIn.show("app-open", adUnitId, callback, null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
