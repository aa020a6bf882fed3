// Stand-in for the Google Mobile Ads SDK (not available here): the stand-in is always ready.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "READY";
    }
}
