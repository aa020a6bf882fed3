/*
 * Overlays a density-matched logo image on a UnityPlayer view and later removes it. addLogo keeps
 * the player and the new ImageView in static fields. removeLogo reads those fields to take the
 * view off on the UI thread of UnityPlayer.currentActivity, then clears them.
 */
package com.minovex.boot;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class SplashLogo {

    private static ImageView mLogoView;
    private static UnityPlayer mPlayer;

    private static int getDrawableResource(float density) {
        // The density is scaled by ten and truncated, with 0.05 added so values just below a whole
        // number still reach it; for example 1.5 gives 15 (logo_h), 2.0 gives 20 (logo_xh) and 3.0
        // gives 30 (logo_xxh).
        int value = (int) (density * 10f + .05f);

        // Pick the logo variant by screen density bucket
        if (value <= 15) {
            return R.drawable.logo_h;
        } else if (value <= 20) {
            return R.drawable.logo_xh;
        } else {
            return R.drawable.logo_xxh;
        }
    }


    private static DisplayMetrics getScreenMetric(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        return dm;
    }

    public static void addLogo(final Activity activity, UnityPlayer player) {
        mPlayer = player;
        try {
            mLogoView = new ImageView(activity);
            mLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            DisplayMetrics dm = getScreenMetric(activity);
            mLogoView.setImageResource(getDrawableResource(dm.density));
            // Any exception while building or attaching the view is only printed, so the caller
            // gets no signal of failure.
            mPlayer.addView(mLogoView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logLogoBounds(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.d("[dxy][boot]", ">>>>>>width: " +
                mLogoView.getDrawable().getBounds().width() +
                ", height: " +
                mLogoView.getDrawable().getBounds().height());
    }

    public static void removeLogo() {
        // Returns without posting when nothing was added or the logo was already removed, since
        // both fields are cleared after removal.
        if (mPlayer == null || mLogoView == null) return;
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            mPlayer.removeView(mLogoView);
            mLogoView = null;
            mPlayer = null;
        });
    }
}
