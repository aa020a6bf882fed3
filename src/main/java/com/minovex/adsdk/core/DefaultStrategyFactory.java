/*
 * Maps each ad format to its concrete load strategy, building a new instance for the given
 * placement id on each call; the splash method returns null.
 */
package com.minovex.adsdk.core;

public class DefaultStrategyFactory implements LoadStrategyFactory {
    @Override
    public RewardLoadApi createRewardLoadApi(String pid) {
        return new RewardLoadImpl(pid);
    }

    @Override
    public InterLoadApi createInterLoadApi(String pid) {
        return new InterLoadImpl(pid);
    }

    @Override
    public LoadApi createBannerLoadApi(String pid) {
        return new BannerLoadImpl(pid);
    }

    @Override
    public LoadApi createNativeLoadApi(String pid) {
        return new NativeLoadImpl(pid);
    }

    @Override
    public LoadApi createSplashAdLoadApi(String pid) {
        return null;
    }
}
