// Stand-in for the Unity Ads SDK (not available here). Plain: init completes; a load answers on the
// main looper, filling for a non-empty placement id and failing for an empty one; a show of a
// loaded placement runs start, then complete (COMPLETED). Each call prints one line.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    /**
     * Each of these enums has a single value, while the SDK's own enums hold more (for example
     * SKIPPED as a completion state), so code switching over them only ever meets these.
     */
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INVALID_ARGUMENT }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoaded = new HashSet<>();
    private static boolean sInitialized;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        System.out.println("[unityads] initialize " + gameId + " testMode=" + testMode);
        sMain.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
            } else {
                sInitialized = true;
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        System.out.println("[unityads] load " + placementId);
        sMain.post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "empty placement id");
            } else {
                sLoaded.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /**
     * The activity is ignored and nothing is displayed: start and complete follow each other at
     * once, where the SDK shows a full-screen ad between them.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        System.out.println("[unityads] show " + placementId);
        sMain.post(() -> {
            if (!sLoaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
