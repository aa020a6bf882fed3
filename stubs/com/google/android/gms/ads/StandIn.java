// Stand-in for the Google Mobile Ads SDK (not available here): the shared plumbing of the stand-in
// ad classes. Results are posted to the main looper, as the SDK answers asynchronously.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    /** The load answer: a fill for a non-empty ad unit id, else an invalid-request error. */
    public static LoadAdError loadError(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Ad unit id is empty");
        }
        return null;
    }

    /** A full-screen show: shown, impression, reward (when given), then dismissed. */
    public static void show(String what, String adUnitId, FullScreenContentCallback callback, Runnable reward) {
        System.out.println("[admob] show " + what + " " + adUnitId);
        post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (reward != null) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
