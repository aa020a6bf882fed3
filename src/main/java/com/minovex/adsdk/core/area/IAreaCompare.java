/*
 * Answers two questions for each domain entry: can it apply to this app and device at all, and
 * does it beat the domain picked so far.
 */
package com.minovex.adsdk.core.area;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.core.config.parse.AdUserDomain;

/**
 * Chooses the ad config domain for this app and device.
 */
public interface IAreaCompare {
    boolean isDomainConfigNotMatching(InitParameter initParameter, AdUserDomain domain);

    /**
     * Whether candidate should replace the current choice.
     */
    boolean switchDomain(AdUserDomain candidate, AdUserDomain current);
}
