/*
 * Drives AdmobAdapter directly under Robolectric and logs every callback as a string in events, so
 * whole callback sequences can be compared at once. One test loads all four formats plus an empty
 * unit id, then shows each ad and checks the callback order and the views put into a container.
 * The other test checks that a loaded rewarded ad stops being valid after an hour of fake looper
 * time. Callbacks only arrive when idle() drains the main looper, so each assertion follows an
 * idle() call.
 */
package com.minovex.adsdk.mediation.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.util.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdapterTest {
    /**
     * Each entry is a callback name followed by its first argument, which prints as the unit id in
     * the expected lists. The list is cleared between phases so each assertion sees only that
     * phase.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void eachFormatLoadsAndShows() {
        Application app = RuntimeEnvironment.getApplication();
        AppStatus.getInstance().init(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // One dynamic proxy answers every IAdLoadListener method and logs its name and first
        // argument, so the test never has to implement each callback.
        Adapter.IAdLoadListener listener = (Adapter.IAdLoadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Adapter.IAdLoadListener.class}, (proxy, m, a) -> events.add(m.getName() + " " + a[0]));
        AdmobAdapter adapter = new AdmobAdapter();
        adapter.init(app, "", new HashMap<>(), new IInitListener() {
            @Override
            public void onSuccess() {
                events.add("init");
            }

            @Override
            public void onError(AdError error) {
                events.add("init error");
            }
        });
        idle();

        // All five loads are issued before the looper runs, so the expected order puts all five
        // onAdNetworkRequest entries ahead of any result, with both groups in call order.
        adapter.loadRewardedVideoAd(new RequestAd("gma-reward", "r1", AdType.REWARDED), listener);
        adapter.loadInterstitialAd(new RequestAd("gma-inter", "r2", AdType.INTERSTITIAL), listener);
        adapter.loadBannerAd(new RequestAd("gma-banner", "r3", AdType.BANNER), BannerSize.HEIGHT_SMALL, listener);
        adapter.loadNativeAd(new RequestAd("gma-native", "r4", AdType.NATIVE), listener);
        // An empty unit id is the failure case: it is still requested, then ends in onAdLoadError
        // logged with an empty id.
        adapter.loadInterstitialAd(new RequestAd("", "r6", AdType.INTERSTITIAL), listener);
        idle();
        assertEquals(Arrays.asList("init",
                "onAdNetworkRequest gma-reward", "onAdNetworkRequest gma-inter", "onAdNetworkRequest gma-banner",
                "onAdNetworkRequest gma-native", "onAdNetworkRequest ",
                "onAdLoadSuccess gma-reward", "onAdLoadSuccess gma-inter", "onAdLoadSuccess gma-banner",
                "onAdLoadSuccess gma-native", "onAdLoadError "), events);
        events.clear();

        // Both onAdCallShow entries come before idle(). After idle(), each ad's show, its reward
        // completion (rewarded only) and its close appear together, rewarded first.
        adapter.showRewardedVideoAd("gma-reward", listener);
        adapter.showInterstitialAd("gma-inter", listener);
        idle();
        assertEquals(Arrays.asList("onAdCallShow gma-reward", "onAdCallShow gma-inter",
                "onAdShowReceived gma-reward", "onAdRewardedVideoCompleted gma-reward", "onAdClose gma-reward",
                "onAdShowReceived gma-inter", "onAdClose gma-inter"), events);
        events.clear();

        // The AdView must already be in the container when showBannerAd returns, since this is
        // checked before the looper runs.
        adapter.showBannerAd("gma-banner", container, listener);
        assertTrue(container.getChildAt(0) instanceof AdView);
        idle();
        adapter.showNativeAd("gma-native", container, R.layout.ad_admob_native_banner_template, listener);
        idle();
        assertEquals(Arrays.asList("onAdCallShow gma-banner", "onAdShowReceived gma-banner", "onAdCallShow gma-native",
                "onAdShowReceived gma-native"), events);
        TextView title = container.findViewById(R.id.adTitleTv);
        assertEquals("AdMob native gma-native", title.getText().toString());
    }

    /**
     * Listing com.minovex.adsdk.common as instrumented makes Robolectric rewrite that package's
     * classes, so any clock reads in them follow the looper's fake clock that idleFor advances.
     */
    @Test
    @Config(instrumentedPackages = "com.minovex.adsdk.common")
    public void aCachedAdExpiresAfterAnHour() {
        Application app = RuntimeEnvironment.getApplication();
        AppStatus.getInstance().init(app);
        Adapter.IAdLoadListener listener = (Adapter.IAdLoadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Adapter.IAdLoadListener.class}, (proxy, m, a) -> null);
        AdmobAdapter adapter = new AdmobAdapter();
        adapter.loadRewardedVideoAd(new RequestAd("gma-reward", "r1", AdType.REWARDED), listener);
        idle();
        assertTrue(adapter.isValid("gma-reward"));
        // 59 minutes of fake time keeps the ad valid; 2 more, 61 in all, pass the hour and the
        // same unit must then be invalid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertTrue(adapter.isValid("gma-reward"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(adapter.isValid("gma-reward"));
    }

    /**
     * Runs every task due now without advancing the fake clock, so delayed tasks such as an expiry
     * stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
