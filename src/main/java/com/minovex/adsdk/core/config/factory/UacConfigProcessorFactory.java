/*
 * Builds the uac config's local and remote processors from the InitParameter passed in. The
 * factory holds no state, and each call makes a new processor.
 */
package com.minovex.adsdk.core.config.factory;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.core.config.local.AbsLocalConfigProcessor;
import com.minovex.adsdk.core.config.local.UacLocalConfigProcessor;
import com.minovex.adsdk.core.config.remote.AbsRemoteConfigProcessor;
import com.minovex.adsdk.core.config.remote.UacRemoteConfigProcessor;

public class UacConfigProcessorFactory {

    public AbsLocalConfigProcessor createLocalProcessor(InitParameter initParameter) {
        return new UacLocalConfigProcessor(initParameter);
    }

    public AbsRemoteConfigProcessor createRemoteProcessor(InitParameter initParameter) {
        return new UacRemoteConfigProcessor(initParameter);
    }
}
