/*
 * Reports how an initialisation ended: onSuccess, or onError with the AdError that stopped it.
 */
package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.AdError;

public interface IInitListener {
    void onSuccess();

    void onError(AdError error);
}
