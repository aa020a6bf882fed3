/*
 * Checks the rules the ad SDK's jobs rest on, with no init and no server. Most tests work on fresh
 * copies of the global asset config read from the app's assets. They cover the config check, the
 * choice of domain by minimum version, waterfall order by price, device sampling, and disabling a
 * platform by placement and ad type.
 */
package com.minovex.adsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minovex.adsdk.AdDisableManager;
import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.AdType;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.core.area.compare.MinVersionCompare;
import com.minovex.adsdk.core.config.parse.AdConfig;
import com.minovex.adsdk.core.config.parse.AdPrice;
import com.minovex.adsdk.core.config.parse.AdUserDomain;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;
import com.minovex.adsdk.utils.SampleUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The rules the ad jobs rest on: the config check, the domain choice, the price order, the
 * sample choice and the disable keys.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    /**
     * Read afresh on each call, so every test can change its own copy.
     */
    private static JSONObject assetConfig() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("adsdk/ad_config_global.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A rejection must be an IllegalArgumentException; a normal return fails the test, and any
     * other exception makes the test error.
     */
    private static void assertRejected(JSONObject config) throws Exception {
        try {
            CheckAdConfig.checkConfig(config);
            fail("accepted " + config);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theConfigCheckTakesTheAssetAndRefusesEmptyOrZeroFields() throws Exception {
        CheckAdConfig.checkConfig(assetConfig());

        JSONObject noNetworks = assetConfig();
        noNetworks.put("networkConfig", new org.json.JSONArray());
        assertRejected(noNetworks);
        JSONObject zeroPrice = assetConfig();
        // Sets price 0 on the first unit of the first placement.
        zeroPrice.getJSONArray("placements").getJSONObject(0).getJSONArray("optionAdUnits").getJSONObject(0).put("price", 0);
        assertRejected(zeroPrice);

        // the parse itself takes a config without the network list
        JSONObject noNetworkKey = assetConfig();
        noNetworkKey.remove("networkConfig");
        // fromString takes a config without the key and leaves mPlatformConfigs empty, while
        // checkConfig rejects an empty list.
        assertTrue(AdConfig.fromString(noNetworkKey.toString()).mPlatformConfigs.isEmpty());
    }

    @Test
    public void theDomainWithTheHighestMinVersionNotAboveTheAppsWins() throws Exception {
        // By the assertions below, the app version in this build is at least 390 and below 391.
        InitParameter parameter = new InitParameter.Builder(RuntimeEnvironment.getApplication()).build();
        MinVersionCompare compare = new MinVersionCompare();
        AdUserDomain old = AdUserDomain.fromJson(new JSONObject("{domainName:old,assetConfigFileName:a.json,minVersion:1}"));
        AdUserDomain current = AdUserDomain.fromJson(new JSONObject("{domainName:cur,assetConfigFileName:b.json,minVersion:390}"));
        AdUserDomain next = AdUserDomain.fromJson(new JSONObject("{domainName:next,assetConfigFileName:c.json,minVersion:391}"));

        assertFalse(compare.isDomainConfigNotMatching(parameter, current));
        assertTrue(compare.isDomainConfigNotMatching(parameter, next));
        // Returns true when the first domain's minVersion is higher than the second's, here 390
        // against 1, and false the other way round.
        assertTrue(compare.switchDomain(current, old));
        assertFalse(compare.switchDomain(old, current));
    }

    @Test
    public void pricesReorderTheWaterfall() throws Exception {
        AdConfig.PlacementConfig config = AdConfig.PlacementConfig.fromJson(
                assetConfig().getJSONArray("placements").getJSONObject(0));
        AdUnit unity = new AdUnit("p", "u1", 50, Platform.UNITY, AdType.REWARDED, "g", 1, "waterfall");
        AdUnit admob = new AdUnit("p", "u2", 40, Platform.ADMOB, AdType.REWARDED, "g", 2, "waterfall");
        AdUnit tie = new AdUnit("p", "u3", 40, Platform.FACEBOOK, AdType.REWARDED, "g", 3, "waterfall");
        // The constructor orders by price, highest first: u1 at 50, then the two at 40. u2, whose
        // seventh argument is 2, goes before u3 with 3, although u3 was given first.
        PlacementAdUnit placement = new PlacementAdUnit(config, Arrays.asList(tie, admob, unity));
        assertEquals(Arrays.asList(unity, admob, tie), placement.getAdUnits());

        Map<String, Double> prices = AdPrice.fromString("[{\"adUnitId\":\"u2\",\"requestNetwork\":\"admob\",\"ecpm\":70}]");
        // An eCPM of 70 moves u2 to the top.
        admob.setEcpm(prices.get("u2"));
        placement.sortAdUnitByPrice();
        assertEquals(Arrays.asList(admob, unity, tie), placement.getAdUnits());
        // u1 now reports 70, the highest price in the placement, not its own 50.
        assertEquals(70, unity.getCurrentHighPrice(), 0);
        // An empty array gives an empty map.
        assertTrue(AdPrice.fromString("[]").isEmpty());
    }

    @Test
    public void aPlacementSamplesTheDevicesBelowItsSampleSize() throws Exception {
        AppStatus.getInstance().init(RuntimeEnvironment.getApplication());
        // A device is chosen when its sample number is below the sample size. For example, with
        // number 37, a size of 37 leaves the device out and 38 takes it in.
        int sample = SampleUtils.getRandomNumberForSample();
        JSONObject json = assetConfig().getJSONArray("placements").getJSONObject(0);

        json.put("sampleSize", sample);
        assertFalse(new PlacementAdUnit(AdConfig.PlacementConfig.fromJson(json), Arrays.asList()).isSampleChoose());
        json.put("sampleSize", sample + 1);
        assertTrue(new PlacementAdUnit(AdConfig.PlacementConfig.fromJson(json), Arrays.asList()).isSampleChoose());
    }

    @Test
    public void aPlacementDisableIsKeyedByPlacementAndAdType() {
        AdDisableManager manager = AdDisableManager.getInstance();
        // The disable is keyed by placement and ad type, so another type, another platform and the
        // check that takes only a platform are not affected.
        manager.addDisablePlatform("rules_placement", "banner", Platform.MOPUB);

        assertFalse(manager.isValidPlatform("rules_placement", "banner", Platform.MOPUB));
        assertTrue(manager.isValidPlatform("rules_placement", "native", Platform.MOPUB));
        assertTrue(manager.isValidPlatform("rules_placement", "banner", Platform.ADMOB));
        assertTrue(manager.isValidPlatform(Platform.MOPUB));
    }
}
