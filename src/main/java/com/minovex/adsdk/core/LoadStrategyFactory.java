/*
 * Reward and interstitial loading get their own API types; banner, native and splash all share the
 * general LoadApi.
 */
package com.minovex.adsdk.core;

/**
 * Creates the load strategy of a placement for each ad type.
 */
public interface LoadStrategyFactory {
    RewardLoadApi createRewardLoadApi(String pid);

    InterLoadApi createInterLoadApi(String pid);

    LoadApi createBannerLoadApi(String pid);

    LoadApi createNativeLoadApi(String pid);

    LoadApi createSplashAdLoadApi(String pid);
}
