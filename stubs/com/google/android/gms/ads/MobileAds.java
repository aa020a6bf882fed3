// Stand-in for the Google Mobile Ads SDK (not available here): initialization always completes.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        System.out.println("[admob] initialize");
        StandIn.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void setAppMuted(boolean muted) {
        // Only prints here, unlike the SDK, which mutes ad audio for the whole app.
        System.out.println("[admob] app muted " + muted);
    }
}
