/*
 * Minimal contract shared by strategies: start loading and release.
 */
package com.minovex.adsdk.core;

public interface LoadApi {
    void load();

    void destroy();
}
