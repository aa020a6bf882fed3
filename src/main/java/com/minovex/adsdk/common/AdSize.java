/*
 * Carries no fields; getDefaultAdSize returns a new instance on each call.
 */
package com.minovex.adsdk.common;

/**
 * The size of a splash ad. The SDK only hands it on to the adapters.
 */
public class AdSize {

    /**
     * Full screen.
     */
    public static AdSize getDefaultAdSize() {
        return new AdSize();
    }
}
