/*
 * Builds the price config's processor pair, local and remote, each from the given InitParameter. A
 * fresh instance comes back on each call, and the factory itself keeps no state.
 */
package com.minovex.adsdk.core.config.factory;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.core.config.local.AbsLocalConfigProcessor;
import com.minovex.adsdk.core.config.local.PriceLocalConfigProcessor;
import com.minovex.adsdk.core.config.remote.AbsRemoteConfigProcessor;
import com.minovex.adsdk.core.config.remote.PriceRemoteConfigProcessor;

public class PriceConfigProcessorFactory {

    public AbsLocalConfigProcessor createLocalProcessor(InitParameter initParameter) {
        return new PriceLocalConfigProcessor(initParameter);
    }

    public AbsRemoteConfigProcessor createRemoteProcessor(InitParameter initParameter) {
        return new PriceRemoteConfigProcessor(initParameter);
    }
}
