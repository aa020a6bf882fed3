/*
 * Checks the analytics start under Robolectric by launching through AndroidStart, running the main
 * looper and counting the lines the start writes to standard output. The lazy Application is
 * created by that launch, so the delegate's and the manager's contexts can be compared with it.
 * The first test has no conversion data, so Unity gets the failure answer. The second seeds
 * conversion data through the AppsFlyerLib static hook before launch and follows it into both the
 * Unity message and the stored public properties. It clears the hook afterwards, so other tests
 * see the failure path again.
 */
package com.drarania.unity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.drarania.analyze.AnalyzeManager;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.PublicPropertiesEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.AndroidStart;
import testsupport.Stdout;

/**
 * S1, T1 and T6: the start creates the delegate, which sets up the platforms. The Application is
 * created when AndroidStart asks for it, so each test sees the whole start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AnalyticsStartTest {

    @Test
    public void startInitsEveryPlatformAndAnswersUnityOnceOnConversionFailure() throws Exception {
        // Output is captured before the launch, so every line the start prints is included in the
        // counts below.
        try (Stdout out = new Stdout()) {
            AndroidStart.launch();
            // Runs what the start posted to the main looper, so work queued during launch has run
            // before anything is counted.
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            // Both must hold this very Application instance, not just some context.
            assertSame(app, AnalyzeAppDelegate.getContext());
            assertSame(app, AnalyzeManager.getContext());
            assertEquals(1, out.count("[appsflyer] start"));
            // No conversion data is seeded in this test, so Unity gets exactly one failure answer
            // and no success answer.
            assertEquals(1, out.count("UnitySendMessage AnalyticsUnityHelper OnAppsflyerConversionDataFail "));

            // One send reaches all three platforms, and each logs one line tagged with its name.
            GameAnalytics.send("level_start", null, 15);
            assertEquals(1, out.count("[facebook] level_start"));
            assertEquals(1, out.count("[firebase] level_start"));
            assertEquals(1, out.count("[appsflyer] level_start"));
        }
    }

    @Test
    public void conversionDataReachesUnityAndLearnings() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "stub_network");
        // Set before launch, so the start finds the data when it asks for conversion data.
        AppsFlyerLib.setConversionData(data);
        try (Stdout out = new Stdout()) {
            AndroidStart.launch();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, out.count("UnitySendMessage AnalyticsUnityHelper OnAppsflyerConversionDataSucceed {"));
            assertEquals(0, out.count("UnitySendMessage AnalyticsUnityHelper OnAppsflyerConversionDataFail"));
            // Reads the last snapshot row; an empty list would make get(-1) throw, so the test
            // errors instead of failing an assertion.
            List<PublicPropertiesEntity> snapshots = Database.getInstance().getDao().queryPublicProperties();
            JSONObject properties = snapshots.get(snapshots.size() - 1).toJson();
            assertEquals("Non-organic", properties.getString("af_status"));
            assertEquals("stub_network", properties.getString("media_source"));
        } finally {
            // Runs even when an assertion fails, so seeded data never reaches later tests in the
            // same process.
            AppsFlyerLib.setConversionData(null);
        }
    }
}
