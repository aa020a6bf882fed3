/*
 * Exercises FacebookAdapter's plain and bidder loads under Robolectric. Each listener call is
 * logged twice: its name and first argument go to events, and its full argument array goes to
 * args, so later arguments can be inspected. setUp initialises the adapter before every test and
 * requires exactly one "init" event before clearing the log. Bidder loads finish on background
 * work, so the tests call settle() instead of a single idle.
 */
package com.minovex.adsdk.mediation.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.util.AdError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {
    private final List<String> events = new ArrayList<>();
    /**
     * args.get(i) lines up with events.get(i); in the checks below, element 2 holds the
     * winning-bid JSON or the AdError.
     */
    private final List<Object[]> args = new ArrayList<>();
    private Adapter.IAdLoadListener listener;
    private FacebookAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppStatus.getInstance().init(app);
        listener = (Adapter.IAdLoadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Adapter.IAdLoadListener.class}, (proxy, m, a) -> {
                    events.add(m.getName() + " " + a[0]);
                    args.add(a);
                    return null;
                });
        adapter = new FacebookAdapter();
        adapter.init(app, "fb-app", new HashMap<>(), new IInitListener() {
            @Override
            public void onSuccess() {
                events.add("init");
            }

            @Override
            public void onError(AdError error) {
                events.add("init error " + error);
            }
        });
        settle();
        assertEquals(Arrays.asList("init"), events);
        events.clear();
    }

    @Test
    public void theFacebookBidWinsOverHigherFloorsAndNoBidFailsTheAuction() throws Exception {
        // The floor is 5.0, yet the Facebook bid at ecpm 1.0 must be reported as winner: the
        // second callback's third argument is the win JSON naming FACEBOOK_BIDDER.
        adapter.loadBidderInterstitialAd(new RequestAd("fb-inter", "r1", AdType.INTERSTITIAL), listener, floors(5.0));
        settle();
        assertEquals("onAdLoadSuccess fb-inter", events.get(events.size() - 1));
        JSONObject win = (JSONObject) args.get(1)[2];
        assertEquals("FACEBOOK_BIDDER", win.getString("winbidder"));
        assertEquals(1.0, win.getDouble("ecpm"), 0);

        events.clear();
        args.clear();
        // With an empty unit id there is no bid, so only a bid request and a load error may be
        // logged, and the error message must end in the given suffix.
        adapter.loadBidderRewardedAd(new RequestAd("", "r2", AdType.REWARDED), listener, floors(5.0));
        settle();
        assertEquals(Arrays.asList("onAdBidRequest ", "onAdLoadError "), events);
        assertTrue(((AdError) args.get(1)[2]).getMsg().endsWith("aution_failure"));
    }

    @Test
    public void loadErrorsAndValidity() {
        adapter.loadInterstitialAd(new RequestAd("", "r1", AdType.INTERSTITIAL), listener);
        // Banners cannot be bid on. The banner's onAdLoadError, carrying AdError.AdTypeNotSupport,
        // is expected ahead of the empty-id interstitial's own error.
        adapter.loadBidderBannerAd(new RequestAd("fb-banner", "r2", AdType.BANNER), BannerSize.HEIGHT_SMALL, listener, floors(1));
        settle();
        assertEquals(Arrays.asList("onAdNetworkRequest ", "onAdLoadError fb-banner", "onAdLoadError "), events);
        assertEquals(AdError.AdTypeNotSupport, args.get(1)[2]);

        adapter.loadInterstitialAd(new RequestAd("fb-inter", "r3", AdType.INTERSTITIAL), listener);
        RequestAd bidRequest = new RequestAd("fb-native", "r4", AdType.NATIVE);
        adapter.loadBidderNativeAd(bidRequest, listener, floors(1));
        settle();
        assertTrue(adapter.isValid("fb-inter"));
        assertTrue(adapter.isValid("fb-native"));

        // destroyLoadingAd drops the bid-loaded native at once, without running the looper; the
        // plain interstitial instead goes invalid only after 61 minutes of fake time.
        adapter.destroyLoadingAd(bidRequest);
        assertFalse(adapter.isValid("fb-native"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(adapter.isValid("fb-inter"));
    }

    /**
     * Builds the floors argument as a no_bidder array with one entry; e.g. floors(5.0) gives a
     * single entry with ecpm 5.0. The checked exception from JSONObject is rethrown unchecked so
     * the helper can be used inline in calls.
     */
    private static JSONObject floors(double ecpm) {
        try {
            return new JSONObject("{\"no_bidder\":[{\"adunitid\":\"floor\",\"platfrom\":\"admob\",\"ecpm\":" + ecpm + "}]}");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the background token tasks are done. */
    private static void settle() {
        // quiet counts consecutive rounds that ended with nothing pending. A task posted during a
        // sleep resets it, so late background results still run. At 30 ms a round, settling takes
        // at least about 90 ms, and there is no upper bound.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }
}
