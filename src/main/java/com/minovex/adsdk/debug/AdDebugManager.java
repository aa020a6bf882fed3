/*
 * Keeps the overrides in one eagerly created process-wide instance, read through get().
 */
package com.minovex.adsdk.debug;

/**
 * Debug overrides: a test ad config asset in place of the domain configs, and a RAM size in place
 * of the device's. Neither is set in this build, so both stay off.
 */
public class AdDebugManager {
    /**
     * Created at class load, so get() never returns null.
     */
    private static final AdDebugManager sInstance = new AdDebugManager();

    private String mTestAdConfigPath;
    private double mDebugRam;

    private AdDebugManager() {
    }

    public static AdDebugManager get() {
        return sInstance;
    }

    public boolean isTestAdConfig() {
        // On exactly when a path is held, whatever that path contains.
        return mTestAdConfigPath != null;
    }

    public String getTestAdConfigPath() {
        return mTestAdConfigPath;
    }

    /**
     * In MB; 0 means the device's own.
     */
    public double getDebugRam() {
        return mDebugRam;
    }
}
