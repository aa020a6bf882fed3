/*
 * Exercises the Learnings store as the app start sets it up. PropertiesManager writes user, public
 * and event property snapshots, each under a rising commit id from PackageManager, and each event
 * stores the commit id current when it was added. WorkHandler's upload sends each batch to the
 * stub server together with the snapshots its commit id refers to. setUp starts a server on a
 * fresh temp directory, launches the app, and uploads once, so leftovers are gone before the test
 * adds its own rows, each tagged with run.
 */
package com.drarania.learningsanalyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarania.learningsanalyze.inner.PackageManager;
import com.drarania.learningsanalyze.inner.PropertiesManager;
import com.drarania.learningsanalyze.repository.database.AnalyzeDao;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.BaseEntity;
import com.drarania.learningsanalyze.repository.entity.EventEntity;
import com.drarania.learningsanalyze.repository.entity.PublicPropertiesEntity;
import com.drarania.learningsanalyze.repository.entity.UserPropertiesEntity;
import com.drarania.learningsanalyze.tasks.WorkHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import testsupport.AndroidStart;

/**
 * The store as the learnings platform sets it up: property snapshots, the event upload to the
 * stub analytics server, and the purge of old snapshots.
 */
@RunWith(RobolectricTestRunner.class)
public class LearningsStoreTest {
    private static final String UPLOAD = "learnings.analytics.example/learnings/v1/events";
    /**
     * Unique per test instance; names and values end with it so this test's rows can be told
     * apart.
     */
    private final String run = String.valueOf(System.nanoTime());
    /**
     * Kept so the server can be restarted on the same directory after stopServer.
     */
    private File serverDir;
    private StubServer server;
    private AnalyzeDao dao;
    private PropertiesManager properties;

    @Before
    public void setUp() throws Exception {
        serverDir = Files.createTempDirectory("server").toFile();
        server = StubServer.start(serverDir);
        // The app's start sets the store up (LearningsAnalyze.init).
        AndroidStart.launch();
        properties = PropertiesManager.getInstance();
        dao = Database.getInstance().getDao();
        // Sends whatever the start and earlier tests left in the store.
        upload();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void propertyChangeWritesNewerSnapshot() throws Exception {
        // The commit id before the change; a real change must produce a higher one.
        long before = PackageManager.getInstance().getCurrentCommitId();
        properties.updateUserProperties("level", "lv" + run);
        UserPropertiesEntity user = last(dao.queryUserProperties());
        assertTrue(user.getCommitId() > before);
        assertEquals("lv" + run, user.toJson().getString("level"));

        // Setting the same value again writes no new snapshot, so the newest commit id stays the
        // same.
        properties.updateUserProperties("level", "lv" + run);
        assertEquals(user.getCommitId(), last(dao.queryUserProperties()).getCommitId());

        // Public properties draw from the same rising commit ids, so their new snapshot ranks
        // above the user snapshot.
        properties.setLuid("luid" + run);
        PublicPropertiesEntity pub = last(dao.queryPublicProperties());
        assertTrue(pub.getCommitId() > user.getCommitId());
        JSONObject json = pub.toJson();
        assertEquals("luid" + run, json.getString("luid"));
        // The public snapshot also carries the app id and version from the app's setup.
        assertEquals("elfland_merge", json.getString("app_id"));
        assertEquals("1.8.6", json.getString("app_version"));
    }

    @Test
    public void failedUploadKeepsAllThenEachBatchGoesWithItsSnapshot() throws Exception {
        stopServer();
        properties.updateUserProperties("stage", "a" + run);
        long first = PackageManager.getInstance().getCurrentCommitId();
        // The event is stored under the first commit id, tying it to stage "a".
        dao.addEvent(new EventEntity(first, "{\"name\":\"one" + run + "\"}", System.currentTimeMillis()));
        properties.updateUserProperties("stage", "b" + run);
        long second = PackageManager.getInstance().getCurrentCommitId();
        dao.addEvent(new EventEntity(second, "{\"name\":\"two" + run + "\"}", System.currentTimeMillis()));
        // With the server down the upload fails, and both events and the first snapshot are kept.
        upload();
        assertEquals(List.of("one" + run, "two" + run), storedNames());
        assertTrue(commitIds(dao.queryUserProperties()).contains(first));

        server = StubServer.start(serverDir);
        // Once the server is back, both events go out, each body with the user properties of its
        // own commit id.
        upload();
        assertEquals(List.of(), storedNames());
        assertEquals("a" + run, sentWith("one" + run).getJSONObject("user_properties").getString("stage"));
        JSONObject secondBody = sentWith("two" + run);
        assertEquals("b" + run, secondBody.getJSONObject("user_properties").getString("stage"));
        assertEquals("elfland_merge", secondBody.getJSONObject("public_properties").getString("app_id"));
        List<Long> users = commitIds(dao.queryUserProperties());
        // After the upload the first snapshot is purged, while the second, still the newest, stays
        // last.
        assertFalse(users.contains(first));
        assertEquals(second, (long) users.get(users.size() - 1));
    }

    @Test
    public void purgeDeletesTheInclusiveRangeBelowTheNeededSnapshot() {
        // Three event-property snapshots with rising commit ids.
        long[] ids = new long[3];
        for (int i = 0; i < ids.length; i++) {
            properties.updateEventProperties("k", i + run);
            ids[i] = PackageManager.getInstance().getCurrentCommitId();
        }
        // Snapshots below ids[1] go, and ids[1] itself and those above it stay.
        properties.deleteExpiredProperties(ids[1]);
        List<Long> left = commitIds(dao.queryEventProperties());
        assertFalse(left.contains(ids[0]));
        assertTrue(left.contains(ids[1]));
        assertTrue(left.contains(ids[2]));

        // Even with 0, the newest snapshot remains, so only ids[2] is left.
        properties.deleteExpiredProperties(0);
        assertEquals(List.of(ids[2]), commitIds(dao.queryEventProperties()));
    }

    /** What the lifecycle does on a start or a stop: an upload 300 ms later. */
    private void upload() throws InterruptedException {
        // The upload is scheduled 300 ms ahead, so the looper runs for 300 ms to start it; the
        // countdown queued behind it on WorkHandler then returns once the upload is done, failing
        // after 20 s.
        WorkHandler.getInstance().startAutoUploadNewestEvents(300L, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CountDownLatch done = new CountDownLatch(1);
        WorkHandler.getInstance().runTask(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** The server goes away; the proxy setting still points at its port. */
    private void stopServer() {
        // The port is read before stop and set back afterwards, so HTTP calls still go to the
        // closed port and fail instead of going out without a proxy.
        String port = System.getProperty("http.proxyPort");
        server.stop();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
    }

    /**
     * Returns the whole body of the first upload that contains the event, so its property
     * snapshots can be checked; throws if none does.
     */
    private JSONObject sentWith(String eventName) throws Exception {
        for (StubServer.Request request : server.requests(UPLOAD)) {
            JSONObject body = new JSONObject(request.body);
            JSONArray events = body.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (eventName.equals(events.getJSONObject(i).getString("name"))) return body;
            }
        }
        throw new AssertionError(eventName + " not uploaded");
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Reads at most 100 rows and keeps only names from this run.
        for (EventEntity event : dao.queryEvents(100)) {
            String name = event.toJson().optString("name");
            if (name.endsWith(run)) names.add(name);
        }
        return names;
    }

    private static <T> T last(List<T> list) {
        // The newest snapshot, taken as the list's last element.
        return list.get(list.size() - 1);
    }

    private static List<Long> commitIds(List<? extends BaseEntity> list) {
        List<Long> ids = new ArrayList<>();
        for (BaseEntity entity : list) ids.add(entity.getCommitId());
        return ids;
    }
}
