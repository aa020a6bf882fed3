/*
 * Follows the Learnings session events through one Unity activity's life: a cold start, a
 * recreation, absences of 29 and 31 minutes, and a 2-minute absence after the debug switch
 * shortens the threshold. newEvents returns only rows stored since its previous call, so each
 * assertion sees just what the preceding step stored. Lazy application loading, together with
 * clearing the two singletons in newProcess, makes each test begin like a fresh process.
 */
package com.drarania.analyze.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.drarania.analyze.R;
import com.drarania.analyze.inner.debug.InnerEventDebugActivity;
import com.drarania.analyze.inner.opportunity.AnalyzeLifeCycleManager;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.EventEntity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.AndroidStart;

/** T3: the session events at a cold start and on a return after the 30 min threshold (1 min with T7's debug switch). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class InnerEventsTest {
    /**
     * The highest row id seen so far; it starts at 0 for each test instance.
     */
    private long lastId;

    /** A new process: the singletons that registered on an earlier test's Application go. */
    @Before
    public void newProcess() throws Exception {
        // Both static singletons are nulled by reflection so that they are rebuilt and register
        // with this test's Application instead of an earlier one.
        for (Field field : new Field[]{InnerAnalyzeManager.class.getDeclaredField("sInstance"),
                AnalyzeLifeCycleManager.class.getDeclaredField("sAnalyzeLifeCycleManager")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The Learnings events stored since the last call, as {event_name, params}. */
    private List<JSONObject> newEvents() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (EventEntity entity : Database.getInstance().getDao().queryEvents(Integer.MAX_VALUE)) {
            // This relies on queryEvents returning rows in rising id order; lastId is set to each
            // newer id as it passes.
            if (entity.getId() > lastId) {
                lastId = entity.getId();
                list.add(new JSONObject(entity.getJson()));
            }
        }
        return list;
    }

    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) names.add(event.optString("event_name"));
        return names;
    }

    private static void away(ActivityController<? extends Activity> unity, long minutes) {
        // The looper clock moves while the activity is stopped, and that interval is the absence
        // the lifecycle code measures.
        unity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        unity.restart().resume();
        // Idling lets the resume-time work store its events before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionStartsAtColdStartAndAfterALongAbsenceOnly() throws Exception {
        // The lazy Application is created here so that the first newEvents call can reach the
        // database and skip leftover rows before launch.
        RuntimeEnvironment.getApplication();
        newEvents();
        ActivityController<? extends Activity> unity = AndroidStart.launch();
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> start = newEvents();
        // A cold start stores a session start of type "normal", then the first screen creation.
        assertEquals(List.of("learnings_ses_start", "learnings_first_scr_create"), names(start));
        JSONObject params = start.get(0).getJSONObject("params");
        assertEquals("normal", params.getString("type"));
        long coldSession = params.getLong("ses_id");

        // a rotation recreates the activity and leaves the app in front
        unity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A recreation stores nothing, because the app never leaves the foreground.
        assertEquals(List.of(), names(newEvents()));

        // 29 minutes is below the 30-minute threshold: engagement only, no new session.
        away(unity, 29);
        assertEquals(List.of("learnings_app_engagement"), names(newEvents()));

        // 31 minutes crosses it: engagement, then a new session of type "background" with a higher
        // ses_id.
        away(unity, 31);
        List<JSONObject> back = newEvents();
        assertEquals(List.of("learnings_app_engagement", "learnings_ses_start"), names(back));
        params = back.get(1).getJSONObject("params");
        assertEquals("background", params.getString("type"));
        assertTrue(params.getLong("ses_id") > coldSession);

        // Clicking the debug switch cuts the threshold to 1 minute; the newEvents call after the
        // screen is destroyed discards what the screen's own start and stop stored.
        ActivityController<InnerEventDebugActivity> debug = Robolectric.buildActivity(InnerEventDebugActivity.class).setup();
        debug.get().findViewById(R.id.time_sw).performClick();
        debug.pause().stop().destroy();
        newEvents();
        // 2 minutes now exceeds the threshold, so a new session starts.
        away(unity, 2);
        assertEquals(List.of("learnings_app_engagement", "learnings_ses_start"), names(newEvents()));
    }
}
