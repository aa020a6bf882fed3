// Stand-in for the Google Mobile Ads SDK (not available here): a marker interface.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
