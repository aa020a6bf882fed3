/*
 * Abstract base for the callbacks of a placement. Only onError must be implemented; every other
 * event has an empty default, so hosts override just the events they use.
 */
package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.AdError;

/**
 * Callbacks of one placement, each with the placement id. All run on the main thread.
 */
public abstract class IADListener {

    public abstract void onError(String placement, AdError error);

    public void onADClick(String placement) {
    }

    public void onADClose(String placement) {
    }

    /**
     * The first unit of a load round has filled.
     */
    public void onADGroupLoaded(String placement) {
    }

    public void onADLoaded(String placement) {
    }

    public void onADShow(String placement) {
    }

    public void onRewardedVideoCompleted(String placement) {
    }

    public void onADTimeOut(String placement) {
    }
}
