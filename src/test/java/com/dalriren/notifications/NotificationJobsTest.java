/*
 * Drives the notification code end to end under Robolectric. Each test schedules notifications
 * through UnityAPI with JSON built by json, then waits with drain for the background worker to
 * store them and arm their alarms. It then moves the main-looper clock with advanceTo so the
 * auto-scheduled alarms fire, and reads back what NotificationManager holds through active and
 * posted. start registers Listener through application meta-data before the game activity
 * launches, so every receive and show lands in one shared EVENTS log. Tests that expect a post
 * first pause and stop the game, because a game in front only receives.
 */
package com.dalriren.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testsupport.AndroidStart;
import testsupport.Stdout;

/**
 * Jobs N1-N5: Unity's calls, the alarms as they fall due, the receivers and the launcher activity.
 * The notification code is instrumented (robolectric.properties), so its System.currentTimeMillis
 * is the clock the alarms run on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /** A listener registered the way the app registers one: application meta-data. */
    public static class Listener implements INotificationEvent {
        /**
         * Static, so every Listener the notification code creates from the meta-data writes into
         * one ordered log of "receive id" and "show id" entries; start clears it before each test,
         * since it outlives test instances.
         */
        static final List<String> EVENTS = new CopyOnWriteArrayList<>();

        @Override
        public void onReceive(Context context, LocalNotification notification) {
            // Logged for every alarm that fires, including notifications that are then not shown:
            // the game in front, the 5 s gap, or content gone after cancel-all.
            EVENTS.add("receive " + notification.getId());
        }

        @Override
        public void onShow(Context context, LocalNotification notification) {
            // Logged only for notifications that actually get posted, so a "receive" with no
            // matching "show" marks a drop.
            EVENTS.add("show " + notification.getId());
        }
    }

    private Application app;
    private ActivityController<? extends Activity> game;

    @Before
    public void start() throws Exception {
        // With auto-schedule on, the shadow AlarmManager fires alarms as the looper clock passes
        // their trigger time; advanceTo depends on this.
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        // The listener entry is written into the package info the shadow package manager returns,
        // keyed by the listener's class name with the interface name as value, before the app
        // launches and reads its meta-data.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none, so a Bundle has to be created before
        // putting the entry.
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString(Listener.class.getName(), INotificationEvent.class.getName());
        Listener.EVENTS.clear();
        // The controller is kept so tests can move the Unity activity between background and
        // foreground.
        game = AndroidStart.launch();
    }

    @After
    public void stop() {
        // The flag is static, so a test that ends with the game resumed would otherwise leave it
        // true for the next test.
        UnityAPI.IsUnityActivityForeground = false;
    }

    @Test
    public void scheduledListIsPostedWhenDueButNotWhileTheGameIsInFront() throws Exception {
        game.pause().stop();
        // Extra fields are spliced in by replacing the closing brace; this works because json
        // emits exactly one "}".
        String custom = json(2, 20000, "Energy full").replace("}", ",\"isCustom\":true,\"customLayout\":\"notification_custom\"}");
        UnityAPI.scheduleNotificationList("[" + json(1, 10000, "Crops ready") + "," + custom + "]");
        // drain must run before the clock moves, or the alarms would not yet be armed when
        // advanceTo passes their time.
        drain();
        advanceTo(10000);
        // At 10000 only id 1 is due; id 2 waits for 20000.
        assertEquals(List.of("1 Crops ready: body 1"), posted());
        advanceTo(20000);
        assertEquals(List.of("1 Crops ready: body 1", "2 Energy full: body 2"), posted());
        // The custom contentView is inflated against the app to check that the layout's two
        // TextViews got the title and body.
        View view = active().get(1).getNotification().contentView.apply(app, null);
        assertEquals("Energy full", ((TextView) view.findViewById(R.id.txtv_title)).getText().toString());
        assertEquals("body 2", ((TextView) view.findViewById(R.id.txtv_desc)).getText().toString());

        // With the game back in front, id 3 fires ("receive 3" is logged) but is not posted, so
        // the count stays at 2.
        game.restart().resume();
        UnityAPI.scheduleNotification(json(3, 30000, "In front"));
        drain();
        advanceTo(30000);
        assertEquals(2, posted().size());
        assertEquals(List.of("receive 1", "show 1", "receive 2", "show 2", "receive 3"), Listener.EVENTS);
    }

    @Test
    public void malformedJsonIsTurnedDownAndTheWorkerGoesOn() throws Exception {
        game.pause().stop();
        // Truncated JSON must be rejected without stopping the worker; id 6, queued after it, is
        // still stored and posted.
        UnityAPI.scheduleNotification("{\"id\":5,\"fireDate\":");
        UnityAPI.scheduleNotification(json(6, 10000, "After it"));
        drain();
        assertFalse(LocalData.getInstance().exist(app, 5));
        advanceTo(10000);
        assertEquals(List.of("6 After it: body 6"), posted());
    }

    @Test
    public void cancelledNotificationIsNotPosted() throws Exception {
        game.pause().stop();
        UnityAPI.scheduleNotificationList("[" + json(7, 10000, "Cancelled") + "," + json(8, 20000, "Kept") + "]");
        // The cancel is queued before drain; the worker handles the calls in order, so id 7 is
        // gone before any alarm time.
        UnityAPI.cancelNotification(7);
        drain();
        // One alarm per notification, so only id 8's alarm remains.
        assertEquals(1, alarms().getScheduledAlarms().size());
        advanceTo(20000);
        assertEquals(List.of("8 Kept: body 8"), posted());
    }

    @Test
    public void cancelAllClearsTheStoreAndTheAlarmThenFindsNothingToPost() throws Exception {
        game.pause().stop();
        UnityAPI.scheduleNotification(json(9, 10000, "Cleared"));
        // -1 cancels everything: the stored entry goes, but the armed alarm stays.
        UnityAPI.cancelNotification(-1);
        drain();
        assertFalse(LocalData.getInstance().exist(app, 9));
        assertEquals(1, alarms().getScheduledAlarms().size());
        advanceTo(10000);
        assertEquals(List.of(), posted());
        // The leftover alarm still fires and the listener hears "receive 9", but with no stored
        // content nothing is posted, and no alarm is left afterwards.
        assertEquals(List.of("receive 9"), Listener.EVENTS);
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void serviceEnableFollowsTheSetting() {
        // The answer follows the NotificationManager enabled flag, which the shadow lets the test
        // switch off.
        assertTrue(UnityAPI.isServiceEnable());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(UnityAPI.isServiceEnable());
    }

    @Test
    public void tapReachesUnityOnlyOnceItListens() throws Exception {
        // UnityAPI's private static flag is cleared by reflection so that Unity looks as if it is
        // not yet listening when the tap arrives.
        Field ready = UnityAPI.class.getDeclaredField("sListenersIsReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        game.pause().stop();
        UnityAPI.scheduleNotification(json(11, 10000, "Gift").replace("}", ",\"userData\":{\"group\":\"gift\",\"key\":\"7\"}}"));
        drain();
        advanceTo(10000);
        // The saved Intent inside the notification's PendingIntent is what a tap would deliver to
        // the activity.
        Intent tap = shadowOf(active().get(0).getNotification().contentIntent).getSavedIntent();

        // Stdout captures printed lines; UnitySendMessage calls show up as printed lines here.
        try (Stdout out = new Stdout()) {
            game.newIntent(tap);
            game.restart().resume();
            // Nothing reaches Unity yet, because the tap is held while the listeners are not
            // ready.
            assertEquals("", out.text());
            // Marking the listeners ready delivers the held tap once, as an OnNewNotification
            // message carrying the notification's JSON.
            UnityAPI.startListenerNotificationEvent();
            String after = out.text().trim();
            assertTrue(after, after.startsWith("UnitySendMessage MobileNotification OnNewNotification {\"id\":11,"));
            // Both key orders are accepted because the order of userData keys in the produced JSON
            // is not fixed.
            assertTrue(after, after.contains("\"userData\":{\"key\":\"7\",\"group\":\"gift\"}") || after.contains("\"userData\":{\"group\":\"gift\",\"key\":\"7\"}"));
        }
    }

    @Test
    public void rebootRearmsStoredFutureNotificationsAndSkipsMalformedOnes() throws Exception {
        game.pause().stop();
        UnityAPI.scheduleNotificationList("[" + json(21, 30000, "Later") + ","
                + json(23, 10000, "Daily").replace("}", ",\"repeatInterval\":60000}") + "]");
        drain();
        // By 15000, id 23 has fired at 10000 and been rearmed for 10000 + 60000 = 70000; id 21 is
        // still waiting for 30000.
        advanceTo(15000);
        // A stored entry for id 30 with truncated content, written under the preferences keys the
        // store reads, which the boot handling must skip.
        app.getSharedPreferences("localNotifications", Context.MODE_PRIVATE).edit()
                .putBoolean("30", true).putString("content-30", "{\"id\":30,").commit();

        // what a reboot leaves: no alarms, no notifications, and BOOT_COMPLETED
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The broadcast's receiver runs on the main looper (hence idle), and whatever it queues on
        // the worker is awaited with drain.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        drain();

        List<Long> triggers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) triggers.add(alarm.getTriggerAtMs());
        triggers.sort(null);
        // Id 21 is rearmed at its fire time and id 23 at its next repeat; id 30 gets no alarm.
        assertEquals(List.of(30000L, 70000L), triggers);
        advanceTo(30000);
        // Id 23's earlier notification was cleared with the simulated reboot, so only id 21 shows.
        assertEquals(List.of("21 Later: body 21"), posted());
    }

    @Test
    public void alarmKindFollowsRepeatExactAndTheExactAlarmRight() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        UnityAPI.scheduleNotification(json(31, 10000, "Repeat").replace("}", ",\"repeatInterval\":3600000}"));
        UnityAPI.scheduleNotification(json(32, 10000, "Exact").replace("}", ",\"isExact\":true}"));
        UnityAPI.scheduleNotification(json(33, 10000, "Inexact"));
        drain();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        UnityAPI.scheduleNotification(json(34, 10000, "Exact, no right").replace("}", ",\"isExact\":true}"));
        drain();

        List<String> kinds = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The PendingIntent's request code is the notification id; an alarm counts as exact
            // when its window equals WINDOW_EXACT.
            kinds.add(shadowOf(alarm.operation).getRequestCode() + " interval=" + alarm.getIntervalMs()
                    + " exact=" + (alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT));
        }
        // Sorted so the comparison does not depend on the order in which the shadow returns the
        // alarms.
        kinds.sort(null);
        // A repeat interval gives an inexact repeating alarm even with the right granted; isExact
        // gives an exact alarm only while the right is held, so id 34 falls back to inexact.
        assertEquals(List.of("31 interval=3600000 exact=false", "32 interval=0 exact=true",
                "33 interval=0 exact=false", "34 interval=0 exact=false"), kinds);
    }

    @Test
    public void aNotificationWithin5sOfTheLastShownIsDropped() throws Exception {
        game.pause().stop();
        // Id 41 shows at 10000; id 42 comes 3000 ms later, inside the 5 s gap, and is dropped; id
        // 43 comes 6000 ms after 41, the last one shown, and passes.
        UnityAPI.scheduleNotificationList("[" + json(41, 10000, "First") + "," + json(42, 13000, "Too soon") + ","
                + json(43, 16000, "Later") + "]");
        drain();
        // Each due time gets its own step so every alarm is handled before the next one fires.
        advanceTo(10000);
        advanceTo(13000);
        advanceTo(16000);
        assertEquals(List.of("41 First: body 41", "43 Later: body 43"), posted());
        assertEquals(List.of("receive 41", "show 41", "receive 42", "receive 43", "show 43"), Listener.EVENTS);
    }

    @Test
    public void userDataRoundTripsThroughJson() {
        // The userData covers each value kind: strings, an int, a long beyond int range, a double,
        // a boolean, a nested object and a null.
        String json = "{\"id\":1,\"userData\":{\"group\":\"g\",\"key\":\"7\",\"n\":3,\"big\":5000000000,\"d\":1.5,"
                + "\"flag\":true,\"inner\":{\"a\":\"b\"},\"none\":null}}";
        // The data goes through a full round trip, fromJson to asJson and back, so what is checked
        // is what survives serialisation.
        Bundle data = LocalNotification.fromJson(LocalNotification.fromJson(json).asJson()).getUserData();
        assertEquals("g", data.getString("group"));
        assertEquals("7", data.getString("key"));
        assertEquals(3, data.getInt("n"));
        // 5000000000 exceeds int range, so it has to come back as a long, not a truncated int.
        assertEquals(5000000000L, data.getLong("big"));
        assertEquals(1.5, data.getDouble("d"), 0);
        assertTrue(data.getBoolean("flag"));
        assertEquals("b", data.getBundle("inner").getString("a"));
        // A null userData yields a null Bundle, not an empty one.
        assertNull(LocalNotification.fromJson("{\"id\":1,\"userData\":null}").getUserData());
    }

    private static String json(int id, long fireDate, String title) {
        // The result ends in a single "}", which tests replace to add fields; the body is always
        // "body " plus the id, which the posted() strings rely on.
        return "{\"id\":" + id + ",\"fireDate\":" + fireDate + ",\"alertTitle\":\"" + title + "\",\"alertBody\":\"body " + id + "\"}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<StatusBarNotification> active() {
        List<StatusBarNotification> list = new ArrayList<>(List.of(
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        // Sorting by id makes posted() comparable regardless of posting order; the subtraction is
        // fine for the small ids used here.
        list.sort((a, b) -> a.getId() - b.getId());
        return list;
    }

    private List<String> posted() {
        List<String> posted = new ArrayList<>();
        for (StatusBarNotification sbn : active()) {
            Bundle extras = sbn.getNotification().extras;
            posted.add(sbn.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return posted;
    }

    /** Runs the clock to the alarm time t, then lets the worker finish what the alarms started. */
    private static void advanceTo(long t) throws InterruptedException {
        // Alarm times are absolute on the looper clock, so the looper runs for the gap between t
        // and now; calls within a test must therefore use rising t.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - SystemClock.uptimeMillis()));
        drain();
    }

    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind earlier work, so it runs only after the tasks queued
        // before it are done; the wait fails the test after 30 s.
        MobileNotificationWork.run(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
