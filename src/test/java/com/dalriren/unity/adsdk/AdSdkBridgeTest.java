/*
 * Tests AdSdkBridge from Unity's side: the settings calls, init, load, mute and the validity
 * checks, with each answer awaited as a printed UnitySendMessage, server or network line. setUp
 * starts the stub server on the example directory before launching the app, so the app's requests
 * reach it, and begins capturing stdout only after launch, so the start's own output is not
 * counted. tearDown releases the capture and the server.
 */
package com.dalriren.unity.adsdk;

import static org.junit.Assert.assertTrue;

import com.minovex.adsdk.core.config.AdConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;
import testsupport.AdEvents;
import testsupport.AndroidStart;
import testsupport.Stdout;

/**
 * Unity's side of the ad SDK: the settings, init, and the answers that come back as
 * UnitySendMessage lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkBridgeTest {
    private Stdout out;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("examples/server"));
        AndroidStart.launch();
        out = new Stdout();
    }

    @After
    public void tearDown() {
        out.close();
        server.stop();
    }

    private void until(String line) throws InterruptedException {
        // AdEvents.until polls the condition; the assertion afterwards makes a timeout fail with
        // the captured output as its message.
        AdEvents.until(() -> out.text().contains(line));
        assertTrue(out.text(), out.text().contains(line));
    }

    @Test
    public void initThenValidityAnswersReachUnity() throws Exception {
        AdSdkBridgeSettings.setInitListenerCallback("AdSdkGO");
        AdSdkBridgeSettings.setProductionId("elfland");
        AdSdkBridgeSettings.setLocalDomainConfigPath("adsdk/");
        AdSdkBridgeSettings.setLocalUacPath("adsdk/ad_uac.json");
        // The manager's init flag is cleared so that AdSdkBridge.init goes through init again
        // rather than treating it as already done by the launch.
        AdConfigManager.getInstance().setInit(false);
        AdSdkBridge.init();
        // The init answer comes back to the object named in setInitListenerCallback, followed by
        // the UAC post to the stub server.
        until("UnitySendMessage AdSdkGO OnInitSuccess ");
        until("[server] POST adconfig.minovex.example/adsdk/v1/uac");

        AdSdkBridge.setADListener("rewarded_main", "RewardGO");
        AdSdkBridge.load("rewarded_main");
        until("UnitySendMessage RewardGO OnADLoaded rewarded_main");
        // the networks are up by now: the mute reaches them at once
        AdSdkBridge.setMuteAd(true);
        until("[admob] app muted true");
        // The last argument is echoed at the end of the answer, so Unity can match each answer to
        // its call.
        AdSdkBridge.isValid("rewarded_main", "shop", "ValidGO", 9);
        until("UnitySendMessage ValidGO IsValid true 9");
        AdSdkBridge.isValidWithValue("rewarded_main", "shop", "ValidGO", 10);
        until("UnitySendMessage ValidGO IsValidWithValue true 10 {\"Platform\":\"unity\",\"AdUnitId\":\"Rewarded_Android\"");
        AdSdkBridge.isValidWithValue("no_such_placement", "shop", "ValidGO", 11);
        // A placement that is not configured answers false, with Platform "unknown" in the value
        // JSON.
        until("UnitySendMessage ValidGO IsValidWithValue false 11 {\"Platform\":\"unknown\"");
    }
}
