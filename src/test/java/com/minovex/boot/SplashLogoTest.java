/*
 * Starts the app as Android would and checks that the content view's first child is a UnityPlayer
 * holding a single ImageView until SplashLogo.removeLogo takes it out. The looper is drained after
 * each step, so posted view changes have run before the child counts are checked.
 */
package com.minovex.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AndroidStart;

@RunWith(RobolectricTestRunner.class)
public class SplashLogoTest {
    @Test
    public void startShowsLogoInUnityPlayerUntilUnityRemovesIt() throws Exception {
        AndroidStart.launch();
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer player = (UnityPlayer) ((android.view.ViewGroup) UnityPlayer.currentActivity
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, player.getChildCount());
        assertTrue(player.getChildAt(0) instanceof ImageView);

        SplashLogo.removeLogo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getChildCount());
    }
}
