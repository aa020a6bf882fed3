/*
 * Builds WhiteListConfig objects directly against the stub server, each standing for one app start
 * with a given version, and checks which whitelist they answer from. The first start answers from
 * the asset file, the next start with the same version from the cached server copy, and a start
 * with a new version from the asset again. start waits for both the request count and the cache
 * file, because the fetch runs in the background.
 */
package com.drarania.analyze.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** T4: the asset whitelist first, then the one the analytics server sent, from the next start on. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListConfigTest {
    // the app's own start asks for its whitelist too (version 1.8.6): this production id and other
    // versions keep the test's requests and cache apart from it
    private static final String URL = "matrix.analytics.example/matrix/v1/logEvent/whitelist?productionId=whitelist_test";
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("examples/server"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WhiteListConfig start(String versionName, int requests) throws Exception {
        // "whitelist_test" matches the productionId in URL, so only this config's requests are
        // counted.
        WhiteListConfig config = new WhiteListConfig(app, "learnings_whitelist.json", "whitelist_test", versionName, false, false);
        config.init();
        // The file where the config keeps the server's response.
        File cache = new File(app.getFilesDir(), "learninsAnalyze/white_list_remote_cache");
        // Polls at most 100 × 50 ms = 5 s, until the expected requests have arrived and the cache
        // file exists.
        for (int i = 0; i < 100 && (server.requests(URL).size() < requests || !cache.exists()); i++) {
            Thread.sleep(50);
        }
        // The exact count is asserted, so an extra request fails the test as surely as a missing
        // one.
        assertEquals(requests, server.requests(URL).size());
        return config;
    }

    @Test
    public void remoteWhitelistIsUsedOnTheNextStart() throws Exception {
        WhiteListConfig first = start("2.0.0", 1);
        // The first start answers from the asset: level_start is absent, and adsdk_ad_is_ready has
        // sample 0.
        assertNull(first.getEventSampleConfig("level_start"));
        assertEquals(0, first.getEventSampleConfig("adsdk_ad_is_ready").getSample());
        // With nothing cached yet, the request sends lastModified=0.
        assertTrue(server.requests(URL).get(0).target.endsWith("&lastModified=0"));

        WhiteListConfig next = start("2.0.0", 2);
        // The next start answers from the cached server list, in which level_start has sample 100.
        assertEquals(100, next.getEventSampleConfig("level_start").getSample());
        assertEquals(0, next.getEventSampleConfig("adsdk_ad_request").getSample());
        // The second request sends the lastModified value of the cached response.
        assertTrue(server.requests(URL).get(1).target.endsWith("&lastModified=1765843200000"));
    }

    @Test
    public void newAppVersionDropsTheCachedWhitelistAndItsVersion() throws Exception {
        start("2.0.0", 1);
        // A new version drops the cached list: level_start is null again, and the request sends
        // lastModified=0 with the new version.
        WhiteListConfig updated = start("2.0.1", 2);
        assertNull(updated.getEventSampleConfig("level_start"));
        List<StubServer.Request> requests = server.requests(URL);
        assertTrue(requests.get(1).target.endsWith("version=2.0.1&lastModified=0"));
    }
}
