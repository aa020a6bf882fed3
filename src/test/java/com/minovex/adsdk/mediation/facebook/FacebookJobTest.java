/*
 * Runs the whole SDK the way the app starts it. AndroidStart launches the launcher activity and
 * StubServer serves examples/server. MinovexAd is then initialised from local config, and the
 * Facebook placements load and show. adEvents collects placement listener calls made through
 * AdEvents.listen; events collects analytics events as "name placement position" strings. Every
 * wait goes through until, which drains the main looper for up to 10 seconds, and the server is
 * stopped in finally even when an assertion fails.
 */
package com.minovex.adsdk.mediation.facebook;

import static org.junit.Assert.assertEquals;
import static testsupport.AdEvents.listen;
import static testsupport.AdEvents.until;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.core.config.AdConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;
import testsupport.AndroidStart;

/**
 * A11 for Audience Network, through the SDK as the app starts it: the asset config's Facebook
 * placements load through the adapter that AdapterRepository creates, the bidder units through
 * token, auction and winner, and then show.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {
    /**
     * Copy-on-write lists let callbacks append while until keeps calling contains on them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> adEvents = new CopyOnWriteArrayList<>();

    @Test
    public void plainBannerAndBidderUnitsLoadAndShow() throws Exception {
        StubServer server = StubServer.start(new File("examples/server"));
        try {
            Activity activity = AndroidStart.launch().get();
            init(activity);
            MinovexAd.setShowInterval(0);
            // Each placement gets its listener before its load, and loads run one at a time: the
            // next one starts only after isReady answers true for "home" and "s1".
            for (String placement : new String[]{"rewarded_fb", "interstitial_fb", "banner_fb", "native_banner_fb"}) {
                listen(placement, adEvents);
                MinovexAd.load(placement);
                until(() -> MinovexAd.isReady(placement, "home", "s1"));
            }
            // until also returns quietly on timeout, so the exact-list assertEquals below is what
            // catches a missing close.
            MinovexAd.show("rewarded_fb", "shop", "s2");
            until(() -> adEvents.contains("close rewarded_fb"));
            MinovexAd.show("interstitial_fb", "level", "s3");
            until(() -> adEvents.contains("close interstitial_fb"));
            // Only listener calls are in adEvents, so this exact list also proves there was no
            // error callback and no reward for the interstitial.
            assertEquals(List.of("show rewarded_fb", "reward rewarded_fb", "close rewarded_fb",
                    "show interstitial_fb", "close interstitial_fb"), adEvents);

            FrameLayout banner = new FrameLayout(activity);
            FrameLayout nativeBanner = new FrameLayout(activity);
            activity.addContentView(banner, new FrameLayout.LayoutParams(-1, -2));
            activity.addContentView(nativeBanner, new FrameLayout.LayoutParams(-1, -2));
            MinovexAd.showBanner("banner_fb", banner, "home");
            // The native banner's template is set for the Facebook platform before its showBanner.
            // The title is then expected to read "Facebook native" followed by
            // fb-native-banner-bid.
            MinovexAd.setLayoutResId("native_banner_fb", Platform.FACEBOOK.getName(), R.layout.ad_facebook_native_banner_template);
            MinovexAd.showBanner("native_banner_fb", nativeBanner, "home");
            until(() -> events.contains("adsdk_show_callback_received native_banner_fb home"));
            assertTrue(banner.getChildAt(0) instanceof AdView);
            TextView title = nativeBanner.findViewById(R.id.adTitleTv);
            assertEquals("Facebook native fb-native-banner-bid", title.getText().toString());
            // The plain banner placement is left out; the bid request and fill events are expected
            // for the three bidder placements, each with an empty position field.
            for (String placement : new String[]{"rewarded_fb", "interstitial_fb", "native_banner_fb"}) {
                assertTrue(events.contains("adsdk_ad_bid_request " + placement + " "));
                assertTrue(events.contains("adsdk_ad_bid_fill " + placement + " "));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Resets AdConfigManager's init flag before calling init, then waits for the init listener and
     * fails unless it reported success. result is a one-slot array so the anonymous listener can
     * write to it.
     */
    private void init(Activity activity) throws InterruptedException {
        String[] result = new String[1];
        AdConfigManager.getInstance().setInit(false);
        MinovexAd.init(new InitParameter.Builder(activity.getApplication())
                .setProductionId("elfland")
                .setLocalDomainConfigPath("adsdk/")
                .setLocalUacPath("adsdk/ad_uac.json")
                .setEventListener(new IEventListener() {
                    @Override
                    public void sendEvent(String name, Bundle bundle) {
                        // A missing placement or position is logged as an empty string, which
                        // gives entries such as "adsdk_ad_bid_request rewarded_fb " with a
                        // trailing space.
                        events.add(name + " " + bundle.getString("placement", "") + " " + bundle.getString("position", ""));
                    }

                    @Override
                    public void setEventProperty(String key, String value) {
                    }
                }).build(), new IInitListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onError(AdError error) {
                result[0] = "error " + error;
            }
        });
        until(() -> result[0] != null);
        assertEquals("success", result[0]);
    }


}
