// Stand-in for the Google Mobile Ads SDK (not available here): a rewarded ad. A load fills for a
// non-empty ad unit id; a show runs shown, impression, reward, then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandIn;

public class RewardedAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        StandIn.post(() -> {
            LoadAdError error = StandIn.loadError(adUnitId);
            System.out.println("[admob] rewarded " + adUnitId + (error == null ? " loaded" : " failed: " + error));
            if (error == null) {
                loadCallback.onAdLoaded(new RewardedAd(adUnitId));
            } else {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // The reward always comes before dismissal here, whereas the SDK grants it only once the
        // user has earned it.
        StandIn.show("rewarded", adUnitId, callback, () -> rewardListener.onUserEarnedReward(new RewardItem()));
    }
}
