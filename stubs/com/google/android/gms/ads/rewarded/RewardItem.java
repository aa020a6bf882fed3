// Stand-in for the Google Mobile Ads SDK (not available here): the reward of a watched ad.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
