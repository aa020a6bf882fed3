/*
 * Gathers device facts for the public properties: the OS release, the default locale's language
 * tag and, asynchronously, the advertising id. A locale broadcast receiver pushes language changes
 * into PropertiesManager. The advertising-id lookup runs as a task on the WorkHandler thread, so
 * its callback arrives on that thread too.
 */
package com.drarania.learningsanalyze.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.drarania.learningsanalyze.inner.PropertiesManager;
import com.drarania.learningsanalyze.tasks.WorkHandler;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

/**
 * Holds no state, and each call reads the platform afresh.
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * Receives the advertising id and whether the user limited ad tracking.
     */
    public interface AdIdCallback {
        void onAdId(String advertisingId, boolean isLimitedAdTracking);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The default locale as a language tag, e.g. "en-US"; never null.
     */
    public static String getLocalLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * A locale change updates the public properties at once.
     */
    public static void registerLanguageChangedReceiver(Context context) {
        // The intent is not read. Any locale-change broadcast triggers updateLanguage.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PropertiesManager.getInstance().updateLanguage();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        // Registered on the application context, so the receiver outlives the component that
        // called this.
        Context app = context.getApplicationContext();
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending to the
        // receiver. System broadcasts such as the locale change still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks Google Play services on the worker thread, since the client blocks. When it fails,
     * the callback is not called.
     */
    public static void getAdId(final Context context, final AdIdCallback callback) {
        WorkHandler.getInstance().runTask(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // The callback runs on the worker thread, not on the caller's thread.
                callback.onAdId(info.getId(), info.isLimitAdTrackingEnabled());
            } catch (Exception e) {
                LogUtil.e(TAG, "get advertising id failed", e);
            }
        });
    }
}
