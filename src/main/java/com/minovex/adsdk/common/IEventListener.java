/*
 * Callback a host implements to receive the SDK's events, each a name plus a Bundle of parameters,
 * and to set key-value event properties.
 */
package com.minovex.adsdk.common;

import android.os.Bundle;

/**
 * Receives the SDK's analytics events. sendEvent is called on a background thread.
 */
public interface IEventListener {
    void sendEvent(String eventName, Bundle bundle);

    void setEventProperty(String key, String value);
}
