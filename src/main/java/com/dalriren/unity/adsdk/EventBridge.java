/*
 * Routes analytics events and user properties from the ad SDK either to a native analytics
 * delegate or, when that delegate is unavailable, to Unity as JSON messages. The constructor of a
 * lazily created singleton picks the route once by probing classes and methods through reflection.
 * sendEvent and setEventProperty then branch on whether the delegate was created.
 */
package com.dalriren.unity.adsdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalriren.unity.adsdk.analytcs_delegate.AdEventListener;
import com.unity3d.player.UnityPlayer;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventBridge {

    public static final String TAG = "EventBridge：";

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private volatile static EventBridge sInstance;

    /**
     * Null means events go to Unity through the Traditional methods.
     */
    private AdEventListener mAdEventListener;

    public static EventBridge getInstance() {
        if (sInstance == null) {
            synchronized (EventBridge.class) {
                if (sInstance == null) {
                    sInstance = new EventBridge();
                }
            }
        }
        return sInstance;
    }

    private EventBridge() {
        // Use the native analytics delegate only if all required classes and methods are present;
        // otherwise events are forwarded to Unity.
        try {
            Class<?> clazz = Class.forName("com.dalriren.unity.adsdk.analytcs_delegate.AdEventListener");
            clazz.getMethod("sendEvent", Context.class, String.class, Bundle.class);
            clazz.getMethod("setEventProperty", Context.class, String.class, String.class);

            Class<?> gameAnalyticsClazz = Class.forName("com.drarania.unity.analytics.GameAnalytics");
            gameAnalyticsClazz.getMethod("send", String.class, Bundle.class, Double.class, int.class);
            gameAnalyticsClazz.getMethod("send", String.class, Bundle.class, int.class);
            gameAnalyticsClazz.getMethod("setUserProperty", String.class, String.class, int.class);
            mAdEventListener = new AdEventListener();
            Log.i(TAG, "use native analyze library success");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "use native analyze library fail：ClassNotFoundException：" + e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.i(TAG, "use native analyze library fail：NoSuchMethodException：" + e.getMessage());
        }
    }


    public void sendEvent(Context context, String eventName, Bundle bundle) {
        if (mAdEventListener != null) {
            mAdEventListener.sendEvent(context, eventName, bundle);
        } else {
            sendEventTraditional(eventName, bundle);
        }
    }

    public void setEventProperty(Context context, String key, String value) {
        if (mAdEventListener != null) {
            mAdEventListener.setEventProperty(context, key, value);
        } else {
            setEventPropertyTraditional(key, value);
        }
    }


    /**
     * Copies every bundle entry into a JSON object, then adds the event name under eventNameKey,
     * which overwrites any bundle key of that name. bundle must be non-null. A JSONException, for
     * example from a NaN double, ends the copy, and whatever was added so far is still sent.
     */
    public void sendEventTraditional(String eventName, Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = bundle.keySet();
        try {
            for (String key : keys) {
                jsonObject.put(key, bundle.get(key));
            }
            jsonObject.put("eventNameKey", eventName);
        } catch (JSONException e) {
        }
        UnityPlayer.UnitySendMessage(AdSdkBridgeSettings.getInitListenerCallback(), "SendEvent", jsonObject.toString());
    }

    /**
     * Sends the key and value under fixed field names to the init callback object as
     * SetEventProperty.
     */
    public void setEventPropertyTraditional(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EventPropertyKey", key);
            jsonObject.put("EventPropertyValue", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(AdSdkBridgeSettings.getInitListenerCallback(), "SetEventProperty", jsonObject.toString());
    }

}
