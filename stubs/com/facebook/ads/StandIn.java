// Stand-in for Facebook Audience Network (not available here): the shared plumbing of the stand-in
// ads. Results are posted to the main looper, as the SDK answers asynchronously.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class StandIn {
    /** A loaded full-screen or native ad is invalidated an hour after its load. */
    static final long VALID_MS = 60 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }

    /** The load answer: a fill for a non-empty placement id, else an error. */
    static AdError loadError(String placementId) {
        if (placementId == null || placementId.isEmpty()) {
            return new AdError(AdError.INTERNAL_ERROR_CODE, "Placement id is empty");
        }
        return null;
    }

    static void log(String what, String placementId, AdError error) {
        System.out.println("[fan] " + what + " " + placementId + (error == null ? " loaded" : " failed: "
                + error.getErrorCode() + " " + error.getErrorMessage()));
    }
}
