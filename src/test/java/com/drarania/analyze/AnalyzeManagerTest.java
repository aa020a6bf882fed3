/*
 * Checks where analytics events go. GameAnalytics.send and setUserProperty take a bit mask, and
 * each platform wrapper prints a "[platform] ..." line for what it passes on, so the tests count
 * those lines through Stdout. From the assertions: 1 selects appsflyer, 2 facebook, 4 firebase and
 * 8 the Learnings store, whose rows are read back from Database. The other tests cover EventBridge
 * forwarding ad SDK events, Learnings' whitelist and sampling, and FacebookAnalyze holding events
 * until init.
 */
package com.drarania.analyze;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dalriren.unity.adsdk.EventBridge;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.platform.FacebookAnalyze;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.EventEntity;
import com.drarania.unity.analytics.GameAnalytics;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.AndroidStart;
import testsupport.Stdout;

/** T2: each event reaches exactly the platforms its mask selects. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeManagerTest {

    @Test
    public void maskSelectsThePlatforms() throws Exception {
        AndroidStart.launch();
        // The start's main-looper work runs before the capture begins, so its lines are not
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        try (Stdout out = new Stdout()) {
            Bundle bundle = new Bundle();
            bundle.putString("fb_currency", "USD");
            // Mask 2 sends only to facebook, which gets valueToSum and the bundle.
            GameAnalytics.send("fb_mobile_purchase", bundle, 2.5, 2);
            GameAnalytics.send("ad_impression", new Bundle(), 4);
            GameAnalytics.send("adsdk_ad_show", new Bundle(), 12);
            GameAnalytics.send("af_only", new Bundle(), 1);
            GameAnalytics.setUserProperty("vip", "1", 4);
            GameAnalytics.setUserProperty("level", "2", 2);

            assertEquals(1, out.count("[facebook] fb_mobile_purchase valueToSum=2.5 {fb_currency=USD}"));
            assertEquals(1, out.count("[firebase] ad_impression"));
            assertEquals(1, out.count("[firebase] adsdk_ad_show"));
            assertEquals(1, out.count("[appsflyer] af_only"));
            assertEquals(1, out.count("[firebase] user property vip=1"));
            // The five lines counted above are the only ones: mask 12 prints only firebase's line,
            // and the level property with mask 2 prints nothing.
            assertEquals(5, out.text().lines().filter(l -> l.matches("\\[(facebook|firebase|appsflyer)] .*")).count());
        }
    }

    /** A9: the ad SDK's events reach GameAnalytics, a grt event with its fb_mobile_purchase copy. */
    @Test
    public void adEventsReachGameAnalyticsThroughEventBridge() throws Exception {
        AndroidStart.launch();
        try (Stdout out = new Stdout()) {
            Bundle bundle = new Bundle();
            bundle.putString("currency", "USD");
            bundle.putDouble("value", 0.12);
            // A grt event with a value and a currency, as the ad SDK reports revenue.
            EventBridge.getInstance().sendEvent(RuntimeEnvironment.getApplication(), "grt_30_adsvalue_1000", bundle);
            EventBridge.getInstance().sendEvent(RuntimeEnvironment.getApplication(), "ad_impression", new Bundle());

            // Facebook also gets an fb_mobile_purchase copy, with valueToSum taken from value and
            // fb_currency copied from currency; firebase and appsflyer get only the grt event.
            assertEquals(1, out.count("[facebook] fb_mobile_purchase valueToSum=0.12 {currency=USD, fb_currency=USD, value=0.12}"));
            assertEquals(1, out.count("[facebook] grt_30_adsvalue_1000 {currency=USD, value=0.12}"));
            assertEquals(1, out.count("[firebase] grt_30_adsvalue_1000"));
            assertEquals(1, out.count("[appsflyer] grt_30_adsvalue_1000"));
            assertEquals(1, out.count("[firebase] ad_impression"));
            assertEquals(5, out.text().lines().filter(l -> l.matches("\\[(facebook|firebase|appsflyer)] .*")).count());
        }
    }

    /** T2 on Learnings: only events its whitelist lists and whose sample passes are stored. */
    @Test
    public void learningsStoresOnlyWhitelistedSampledEvents() throws Exception {
        AndroidStart.launch();
        // The run tag marks this test's rows apart from rows that the app start or earlier tests
        // left in the shared database.
        String run = String.valueOf(System.nanoTime());
        Bundle bundle = new Bundle();
        bundle.putString("run", run);
        // Each mask includes 8, or not, to test one Learnings rule; only the last call passes all
        // of them.
        GameAnalytics.send("level_start", bundle, 15);          // not in the asset whitelist
        GameAnalytics.send("adsdk_ad_is_ready", bundle, 12);    // sample 0
        GameAnalytics.send("adsdk_ad_show", bundle, 4);         // not for Learnings
        GameAnalytics.send("adsdk_ad_show", bundle, 12);        // sample 100

        List<String> stored = new ArrayList<>();
        // Every stored row is read, keeping only those whose params carry this run's tag.
        for (EventEntity entity : Database.getInstance().getDao().queryEvents(Integer.MAX_VALUE)) {
            JSONObject event = new JSONObject(entity.getJson());
            if (run.equals(event.getJSONObject("params").optString("run"))) {
                stored.add(event.getString("event_name"));
            }
        }
        assertEquals(List.of("adsdk_ad_show"), stored);
    }

    @Test
    public void eventSentBeforeInitGoesOutAtInit() {
        try (Stdout out = new Stdout()) {
            // Built directly with no app launch, so the instance starts with nothing sent and
            // nothing held.
            FacebookAnalyze facebook = new FacebookAnalyze(RuntimeEnvironment.getApplication());
            facebook.sendEvent(new Event.Builder("early_event").build());
            assertEquals(0, out.count("[facebook] early_event"));
            // init sends the held event once; events sent after init go out at once.
            facebook.init();
            assertEquals(1, out.count("[facebook] early_event"));
            facebook.sendEvent(new Event.Builder("late_event").build());
            assertEquals(1, out.count("[facebook] late_event"));
        }
    }
}
