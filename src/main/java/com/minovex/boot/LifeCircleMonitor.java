/*
 * Watches for the first activity the app creates and adds a splash logo to that activity's
 * UnityPlayer. init registers the callbacks on the Application. onActivityCreated unregisters them
 * at once and posts the work to the main looper. getPlayerFromActivity then finds the player by
 * reflection and hands it to SplashLogo.addLogo. The other callbacks do nothing.
 */
package com.minovex.boot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class LifeCircleMonitor implements Application.ActivityLifecycleCallbacks {
    Application mApp;

    public void init(Context context) {
        // Any other context is rejected, leaving mApp null and no callbacks registered.
        if (!(context instanceof Application)) {
            Log.e("[dxy][boot]", "context is not Application!");
            return;
        }
        mApp = ((Application) context);
        mApp.registerActivityLifecycleCallbacks(this);
    }

    /**
     * On the first created activity, stop listening and add the splash logo to its UnityPlayer.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Unregistering before anything else means later activities never reach this method.
        mApp.unregisterActivityLifecycleCallbacks(this);

        Handler handler = new Handler(activity.getMainLooper());
        // Posting defers the lookup until the current main-thread work for the activity's creation
        // finishes, so a player assigned in the activity's own onCreate is already set.
        handler.post(() -> {
            UnityPlayer player = getPlayerFromActivity(activity);
            if (player != null) {
                SplashLogo.addLogo(activity, player);
            }
        });
    }

    // Looks up the "mUnityPlayer" field through the activity's class hierarchy.
    private UnityPlayer getPlayerFromActivity(Activity activity) {
        Class cls = activity.getClass();
        // getDeclaredField sees only fields declared on one class, so the loop climbs superclasses
        // until it finds the field or passes Object, then returns null.
        while (cls != null) {
            try {
                Field playerField = cls.getDeclaredField("mUnityPlayer");
                if (playerField == null) {
                    cls = cls.getSuperclass();
                    continue;
                }
                playerField.setAccessible(true);
                return (UnityPlayer) playerField.get(activity);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (IllegalAccessException e) {
                Log.e("[dxy][boot]", e.toString());
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
