/*
 * Exercises the ad SDK through MinovexAd, with asset configs and a stub config server rooted at
 * examples/server. The init helper clears the init flag, builds an InitParameter whose listener
 * records each analytics event as "name placement position" text, and waits for the init result.
 * After a successful init it also waits for the three remote config requests, so later counts
 * start from a known state. Loads, shows, callbacks and config saves finish asynchronously, so
 * tests poll with until rather than asserting at once.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static testsupport.AdEvents.listen;
import static testsupport.AdEvents.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.core.config.AdConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;
import testsupport.AndroidStart;

/**
 * The ad jobs through MinovexAd, started as the app starts (MinovexWebProvider), with the asset
 * configs and the stub config server of examples/server. MinovexAd.init runs once per process, so
 * each test clears the init flag and starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class MinovexAdTest {
    /**
     * Prefix of the remote config requests; config, price and uac are each fetched under it.
     */
    private static final String CONFIG_SERVER = "adconfig.minovex.example/adsdk/v1/";

    /**
     * Copy-on-write, because SDK callbacks append to these lists while the test thread polls and
     * reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> adEvents = new CopyOnWriteArrayList<>();
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("examples/server"));
        activity = AndroidStart.launch().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private String init(String domainPath) throws InterruptedException {
        // A one-element array, so the anonymous listener can store the outcome in a local
        // variable.
        String[] result = new String[1];
        AdConfigManager.getInstance().setInit(false);
        MinovexAd.init(new InitParameter.Builder(activity.getApplication())
                .setProductionId("elfland")
                .setLocalDomainConfigPath(domainPath)
                .setLocalUacPath("adsdk/ad_uac.json")
                .setMediaSource("organic")
                .setStatsAdImpression(true)
                .setEventListener(new IEventListener() {
                    @Override
                    public void sendEvent(String name, Bundle bundle) {
                        // A missing placement or position becomes an empty string, which is why
                        // events such as "adsdk_core_init  " end with two spaces.
                        events.add(name + " " + bundle.getString("placement", "") + " " + bundle.getString("position", ""));
                    }

                    @Override
                    public void setEventProperty(String key, String value) {
                        events.add("property " + key + "=" + value);
                    }
                }).build(), new IInitListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onError(AdError error) {
                result[0] = "error " + error.getCode();
            }
        });
        // Waits for whichever init callback comes first.
        until(() -> result[0] != null);
        // A started SDK fetches the remote configs; they reach this test's server before it goes on.
        if ("success".equals(result[0])) {
            // Three requests, one each to config, price and uac; a failed init fetches none, as
            // the first test checks.
            until(() -> server.requests(CONFIG_SERVER).size() >= 3);
        }
        return result[0];
    }


    private void loadReady(String placement) throws InterruptedException {
        MinovexAd.load(placement);
        // Polls until the placement reports ready for the position home and the third argument s1.
        until(() -> MinovexAd.isReady(placement, "home", "s1"));
    }

    @Test
    public void initReadsTheAssetConfigsThenFetchesTheRemoteOnes() throws Exception {
        // missing/ holds no domain config, so init fails with the AdsdkInitFail code and nothing
        // is fetched.
        assertEquals("error " + AdError.AdsdkInitFail.getCode(), init("missing/"));
        assertEquals(0, server.requests(CONFIG_SERVER).size());

        assertEquals("success", init("adsdk/"));
        assertEquals(1, server.requests(CONFIG_SERVER + "config").size());
        assertEquals(1, server.requests(CONFIG_SERVER + "price").size());
        assertEquals(1, server.requests(CONFIG_SERVER + "uac").size());
        // The first fetch reports configId global_1, read from the asset config.
        assertEquals("global_1", new JSONObject(server.requests(CONFIG_SERVER + "config").get(0).body).getString("configId"));
        assertTrue(events.contains("property adAbTestTag=global"));
    }

    @Test
    public void theServedConfigIsUsedFromTheNextStart() throws Exception {
        init("adsdk/");
        // The served config is saved to this file; waiting for it means the second init starts
        // from it.
        File saved = new File(activity.getFilesDir(), "minovex_ad_config.json");
        until(saved::exists);

        init("adsdk/");
        until(() -> server.requests(CONFIG_SERVER + "config").size() == 2);
        // The second start reports global_2, the id of the served config, not the asset's.
        assertEquals("global_2", new JSONObject(server.requests(CONFIG_SERVER + "config").get(1).body).getString("configId"));
        // rewarded_fb must also become ready under the served config.
        loadReady("rewarded_fb");
    }

    @Test
    public void rewardedShowsRewardsClosesAndLoadsTheNext() throws Exception {
        init("adsdk/");
        // Records the show, reward and close callbacks of this placement into adEvents.
        listen("rewarded_main", adEvents);
        // An interval of 0 lets the show run right after the load.
        MinovexAd.setShowInterval(0);
        loadReady("rewarded_main");

        // After the close the placement loads again, so isValid for position shop turns true once
        // that load finishes.
        AdUnitInfo shown = MinovexAd.show("rewarded_main", "shop", "s2");
        until(() -> adEvents.contains("close rewarded_main"));
        assertTrue(shown.getIsValid());
        assertEquals(List.of("show rewarded_main", "reward rewarded_main", "close rewarded_main"), adEvents);
        until(() -> MinovexAd.isValid("rewarded_main", "shop"));
        assertTrue(MinovexAd.isValid("rewarded_main", "shop"));
        assertTrue(events.contains("adsdk_core_init  "));
        // The is_ready event carries home, the position used by loadReady, while the show and
        // close events carry shop.
        assertTrue(events.contains("adsdk_ad_is_ready rewarded_main home"));
        assertTrue(events.contains("adsdk_ad_show rewarded_main shop"));
        assertTrue(events.contains("ad_impression  "));
        assertTrue(events.contains("adsdk_ad_close rewarded_main shop"));
    }

    @Test
    public void interstitialRefusesASecondShowWithinTheInterval() throws Exception {
        init("adsdk/");
        listen("interstitial_main", adEvents);
        // An interval of 1000 is long enough that the second show, made right after the first,
        // returns invalid info, so only one show and close pair is heard.
        MinovexAd.setShowInterval(1000);
        loadReady("interstitial_main");

        assertTrue(MinovexAd.show("interstitial_main", "level", "s3").getIsValid());
        assertFalse(MinovexAd.show("interstitial_main", "level", "s4").getIsValid());
        until(() -> adEvents.contains("close interstitial_main"));
        assertEquals(List.of("show interstitial_main", "close interstitial_main"), adEvents);
    }

    @Test
    public void bannerShowsInItsContainerUntilDestroyed() throws Exception {
        init("adsdk/");
        FrameLayout container = new FrameLayout(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the container spans the width and wraps
        // its content.
        activity.addContentView(container, new FrameLayout.LayoutParams(-1, -2));
        MinovexAd.setBannerSize("banner_main", BannerSize.HEIGHT_MEDIUM);
        loadReady("banner_main");

        assertTrue(MinovexAd.showBanner("banner_main", container, "home").getIsValid());
        until(() -> container.getChildCount() == 1);
        assertEquals(1, container.getChildCount());
        // destroy removes the banner view at once, so the count is checked without waiting.
        MinovexAd.destroy("banner_main");
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void nativeShowsInThePlatformTemplate() throws Exception {
        init("adsdk/");
        FrameLayout container = new FrameLayout(activity);
        activity.addContentView(container, new FrameLayout.LayoutParams(-1, -2));
        // Gives the AdMob native unit this template; finding adTitleTv in the container shows the
        // template was inflated there.
        MinovexAd.setLayoutResId("native_main", Platform.ADMOB.getName(),
                com.dalriren.unity.adsdk.R.layout.ad_admob_native_banner_template);
        loadReady("native_main");

        AdUnitInfo shown = MinovexAd.showNative("native_main", container, "feed", "s5");
        assertEquals(Platform.ADMOB, shown.getPlatform());
        assertNotNull(container.findViewById(com.dalriren.unity.adsdk.R.id.adTitleTv));
    }

    @Test
    public void aPlatformDisabledForAPlacementIsSkipped() throws Exception {
        init("adsdk/");
        // With Unity disabled for this placement's interstitial, the valid unit reported is AdMob.
        MinovexAd.disableAdPlatform("interstitial_main", "interstitial", Platform.UNITY);
        loadReady("interstitial_main");

        assertEquals(Platform.ADMOB, MinovexAd.isValidWithInfo("interstitial_main", "level").getPlatform());
    }

    @Test
    public void aNewCampaignFetchesTheAdConfigAgain() throws Exception {
        init("adsdk/");

        // The three arguments travel in the next config request body as mediaSource, campaignId
        // and afStatus.
        MinovexAd.updateAdConfig("facebook_ads", "campaign-42", "Non-organic");
        until(() -> server.requests(CONFIG_SERVER + "config").size() == 2);
        JSONObject body = new JSONObject(server.requests(CONFIG_SERVER + "config").get(1).body);
        assertEquals("facebook_ads", body.getString("mediaSource"));
        assertEquals("campaign-42", body.getString("campaignId"));
        assertEquals("Non-organic", body.getString("afStatus"));
    }

    @Test
    public void revenueCrossingAUacThresholdFiresItsEvent() throws Exception {
        init("adsdk/");
        MinovexAd.setShowInterval(0);
        for (int i = 0; i < 2; i++) {
            loadReady("rewarded_main");
            MinovexAd.show("rewarded_main", "shop", "s" + i);
            until(() -> events.contains("adsdk_ad_close rewarded_main shop"));
            // Removing the close event makes the next round wait for a new close, not the old one.
            events.remove("adsdk_ad_close rewarded_main shop");
        }
        // After two impressions, the UAC rule read from ad_uac.json fires this event.
        until(() -> events.contains("grt_30_adsvalue_1000  "));
        assertTrue(events.contains("grt_30_adsvalue_1000  "));

        double[] ltv = new double[1];
        // The LTV arrives through a callback, so the test waits for a positive value before
        // checking it.
        MinovexAd.getLtv(value -> ltv[0] = value);
        until(() -> ltv[0] > 0);
        assertTrue(ltv[0] >= 0.1);
    }

    @Test
    public void theWebViewIsWarmedAtStart() throws Exception {
        // No init is called here, so the warm-up log comes from the app start alone.
        until(() -> !ShadowLog.getLogsForTag("ADSDK.ShadowWebView").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ADSDK.ShadowWebView").get(0).msg.startsWith("webview preloaded"));
    }
}
