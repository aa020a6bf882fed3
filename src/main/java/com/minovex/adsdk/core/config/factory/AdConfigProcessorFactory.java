/*
 * Builds the ad config's processor pair, the local one and the remote one, both from the same
 * InitParameter. Every call returns a new processor, so nothing is shared between callers.
 */
package com.minovex.adsdk.core.config.factory;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.core.config.local.AbsLocalConfigProcessor;
import com.minovex.adsdk.core.config.local.AdLocalConfigProcessor;
import com.minovex.adsdk.core.config.remote.AbsRemoteConfigProcessor;
import com.minovex.adsdk.core.config.remote.AdRemoteConfigProcessor;

public class AdConfigProcessorFactory {

    public AbsLocalConfigProcessor createLocalProcessor(InitParameter initParameter) {
        return new AdLocalConfigProcessor(initParameter);
    }

    public AbsRemoteConfigProcessor createRemoteProcessor(InitParameter initParameter) {
        return new AdRemoteConfigProcessor(initParameter);
    }
}
