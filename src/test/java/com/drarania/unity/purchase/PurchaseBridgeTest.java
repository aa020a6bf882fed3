/*
 * Drives the Unity purchase bridge as Unity would, against the billing client's static store and a
 * stub server that records event uploads. Each test clears the store and the learnings id, starts
 * the server, launches the app and only then begins capturing output. Results are read from two
 * places. messages() parses the captured UnitySendMessage lines into "target method argument"
 * strings, and onlyEvent() reads the JSON bodies uploaded under EVENTS. Billing answers and
 * uploads finish on the main looper and the event worker, so every bridge call is followed by
 * idle() before anything is asserted.
 */
package com.drarania.unity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseManager;
import com.drarania.purchase.event.EventWorker;
import com.drarania.purchase.listener.ProductDetailsListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import testsupport.AndroidStart;
import testsupport.Stdout;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBridgeTest {
    /**
     * Path prefix of the event uploads; onlyEvent and the learnings id test read requests by it.
     */
    private static final String EVENTS = "purchase.analytics.example/";
    /**
     * Object the bridge answers for init, details, queries and pending purchases; purchase results
     * go instead to the handler passed with each purchase, such as ShopPanel.
     */
    private static final String HANDLER = "IAPManager";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Stdout out;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Products, owned purchases and queued buy answers are kept statically, so they are
        // cleared before each test; with the learnings id cleared too, events stay stored until a
        // test sets an id.
        BillingClient.reset();
        PurchaseManager.setLearningsId(null);
        server = StubServer.start(folder.getRoot());
        AndroidStart.launch();
        // Capture starts after launch, so messages() holds only what the test itself triggers.
        out = new Stdout();
    }

    @After
    public void tearDown() {
        out.close();
        server.stop();
    }

    // ---- P1–P5 from Unity's calls, with the store as the stand-in leaves it: unpaid ----

    @Test
    public void initConnectsThenReportsDetails() throws Exception {
        // Products are added before init, so the details query made during init finds them.
        addProducts();
        init();
        // Details cached by an earlier init answer at once, so the two may come in either order.
        assertTrue(messages().containsAll(List.of(HANDLER + " OnInitSucceed ", HANDLER + " OnSkuDetailsUpdate ")));
    }

    @Test
    public void purchaseWithoutDetailsFailsAndSendsFailedEvent() throws Exception {
        // The id is set before the purchase, so the failed event is uploaded at once and onlyEvent
        // finds it.
        PurchaseBridge.setLearningsId("lid-1");
        init();
        // gem_not_listed was never added and is not in init's in-app list, so no details exist;
        // the caller's handler gets OnFail 2 and the event carries reason service_unavailable.
        PurchaseBridge.purchase("gem_not_listed", "ShopPanel");
        idle();
        assertTrue(messages().contains("ShopPanel OnFail 2"));
        JSONObject event = onlyEvent();
        assertEquals("failed", event.getString("status"));
        // The production id is the one the init helper passes.
        assertEquals("elfland", event.getString("production_id"));
        assertEquals("gem_not_listed", event.getString("sku_id"));
        assertEquals("service_unavailable", event.getString("reason"));
    }

    @Test
    public void skuDetailsAnswerWithPrices() throws Exception {
        addProducts();
        init();
        // Each element is one product's JSON text; index 0 is gem_100, the only in-app id, with
        // 990000 micros for $0.99.
        JSONObject gem = new JSONObject(PurchaseBridge.queryInAppSkuDetails()[0]);
        assertEquals("$0.99", gem.getString("price"));
        assertEquals(990000, gem.getLong("price_amount_micros"));
        assertEquals("USD", gem.getString("price_currency_code"));
        JSONObject vip = new JSONObject(PurchaseBridge.querySubSkuDetails()[0]);
        // Comes from the pricing phase set in addProducts, where billingPeriod is P1M.
        assertEquals("P1M", vip.getString("subscriptionPeriod"));
        assertEquals("$4.99", vip.getString("price"));
    }

    @Test
    public void queryPurchaseAnswersTheOwnedPurchasesWithSignature() throws Exception {
        addProducts();
        init();
        // Nothing is owned yet, so the first query answers an empty array.
        PurchaseBridge.queryPurchase(BillingClient.ProductType.INAPP);
        idle();
        assertTrue(messages().contains(HANDLER + " OnQueryPurchaseInApp []"));

        // The owned purchase is already acknowledged; purchase() builds its signature as "sig-"
        // plus the token, so "sig-t-owned" is expected.
        BillingClient.addPurchase(purchase("gem_100", "t-owned", Purchase.PurchaseState.PURCHASED, true));
        PurchaseBridge.queryPurchase(BillingClient.ProductType.INAPP);
        idle();
        String last = messages().get(messages().size() - 1);
        // Strips the handler and method prefix from the last message, leaving the JSON array of
        // owned purchases.
        JSONObject owned = new JSONArray(last.substring((HANDLER + " OnQueryPurchaseInApp ").length())).getJSONObject(0);
        assertEquals("t-owned", owned.getString("purchaseToken"));
        assertEquals("sig-t-owned", owned.getString("signature"));
    }

    @Test
    public void storedEventsWaitForTheLearningsIdAndAreSentOnce() throws Exception {
        init();
        // No learnings id is set, so the failed event is stored and nothing reaches the server.
        PurchaseBridge.purchase("gem_not_listed", "ShopPanel");
        idle();
        assertTrue(server.requests(EVENTS).isEmpty());

        // Setting the id flushes the stored events in one request whose body carries the id and
        // the events array.
        PurchaseBridge.setLearningsId("lid-7");
        idle();
        JSONObject body = new JSONObject(server.requests(EVENTS).get(0).body);
        assertEquals("lid-7", body.getString("learnings_id"));
        assertEquals("gem_not_listed", body.getJSONArray("events").getJSONObject(0).getString("sku_id"));

        // Setting the same id again sends nothing more; the count stays at one, so events already
        // sent are not sent twice.
        PurchaseBridge.setLearningsId("lid-7");
        idle();
        assertEquals(1, server.requests(EVENTS).size());
    }

    // ---- flows with products and purchases set by the test ----

    @Test
    public void successfulBuyIsAcknowledgedThenConsumed() throws Exception {
        addProducts();
        PurchaseBridge.setLearningsId("lid-1");
        init();
        Purchase bought = purchase("gem_100", "t-buy", Purchase.PurchaseState.PURCHASED, false);
        // The next buy flow returns this unacknowledged purchase, so the bridge itself must
        // acknowledge it.
        BillingClient.answerNextBuy(bought);
        PurchaseBridge.purchase("gem_100", "ShopPanel");
        idle();
        assertTrue(messages().contains("ShopPanel OnSuccess " + bought.getOriginalJson()));
        // Looks up the store's own record by token to see that the acknowledgement reached the
        // store.
        assertTrue(BillingClient.ownedPurchase("t-buy").isAcknowledged());
        JSONObject event = onlyEvent();
        assertEquals("success", event.getString("status"));
        // order_id is "GPA." plus the token, as purchase() builds it; display_price is 0.99 for
        // gem_100, whose price is $0.99 or 990000 micros.
        assertEquals("GPA.t-buy", event.getString("order_id"));
        assertEquals("0.99", event.getString("display_price"));

        // Consuming removes the purchase from the store, so the lookup by token then returns null.
        PurchaseBridge.consumePurchase("t-buy");
        idle();
        assertNull(BillingClient.ownedPurchase("t-buy"));
    }

    @Test
    public void buyFromInsideTheDetailsAnswerFindsThoseDetails() throws Exception {
        init();
        // gem_500 is added after init and is not in init's lists, so its details arrive only
        // through the query below. The purchase is started inside that query's answer, so the
        // bridge must find the details it has just received.
        BillingClient.addProduct(new ProductDetails("{productId:'gem_500',type:'inapp',title:'500 Gems',description:'Gems',"
                + "oneTimePurchaseOfferDetails:{formattedPrice:'$3.99',priceAmountMicros:3990000,priceCurrencyCode:'USD'}}"));
        Purchase bought = purchase("gem_500", "t-inner", Purchase.PurchaseState.PURCHASED, false);
        BillingClient.answerNextBuy(bought);
        PurchaseManager.queryProductDetails(BillingClient.ProductType.INAPP, List.of("gem_500"), new ProductDetailsListener() {
            @Override
            public void onSuccess(List<ProductDetails> productDetailsList) {
                PurchaseBridge.purchase("gem_500", "ShopPanel");
            }

            @Override
            public void onFail(PurchaseError error) {
            }
        });
        idle();
        assertTrue(messages().contains("ShopPanel OnSuccess " + bought.getOriginalJson()));
    }

    @Test
    public void pendingPurchaseFinishesOnce() throws Exception {
        addProducts();
        init();
        // The buy returns a PENDING purchase, so the caller gets OnPending, not OnSuccess.
        Purchase pending = purchase("gem_100", "t-pend", Purchase.PurchaseState.PENDING, false);
        BillingClient.answerNextBuy(pending);
        PurchaseBridge.purchase("gem_100", "ShopPanel");
        idle();
        assertTrue(messages().contains("ShopPanel OnPending " + pending.getOriginalJson()));

        // The store still holds the purchase as pending, so a restore must not report it finished.
        PurchaseBridge.restore();
        idle();
        assertFalse(String.join("\n", messages()).contains("OnPendingPurchaseFinished"));

        Purchase paid = purchase("gem_100", "t-pend", Purchase.PurchaseState.PURCHASED, false);
        // The same token t-pend now in PURCHASED state. Restore runs twice, and the count of one
        // shows the finished answer is sent only once; the purchase is also acknowledged.
        BillingClient.addPurchase(paid);
        PurchaseBridge.restore();
        idle();
        PurchaseBridge.restore();
        idle();
        String finished = HANDLER + " OnPendingPurchaseFinished " + paid.getOriginalJson();
        assertEquals(1, messages().stream().filter(finished::equals).count());
        assertTrue(BillingClient.ownedPurchase("t-pend").isAcknowledged());
    }

    @Test
    public void subscriptionReplacementReplacesTheOldSubscription() throws Exception {
        addProducts();
        init();
        // The owned monthly subscription that the buy below replaces.
        BillingClient.addPurchase(purchase("vip_month", "t-month", Purchase.PurchaseState.PURCHASED, true));
        Purchase year = purchase("vip_year", "t-year", Purchase.PurchaseState.PURCHASED, false);
        BillingClient.answerNextBuy(year);
        // Takes the old product, the new product and the handler; afterwards the month token is
        // gone from the store and the year purchase is acknowledged.
        PurchaseBridge.purchase("vip_month", "vip_year", "VipPanel");
        idle();
        assertTrue(messages().contains("VipPanel OnSuccess " + year.getOriginalJson()));
        assertNull(BillingClient.ownedPurchase("t-month"));
        assertTrue(BillingClient.ownedPurchase("t-year").isAcknowledged());
    }

    @Test
    public void reconnectsAfterDisconnect() throws Exception {
        init(); // OnInitSucceed and OnSkuDetailsUpdate
        BillingClient.disconnect();
        idle();
        // While disconnected the query fails with code 2.
        PurchaseBridge.queryPurchase(BillingClient.ProductType.INAPP);
        idle();
        // Moving the main looper clock 30 seconds ahead runs work posted with a delay; after it
        // the same query succeeds with an empty array.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idle();
        PurchaseBridge.queryPurchase(BillingClient.ProductType.INAPP);
        idle();
        List<String> messages = messages();
        // subList(2, ...) skips the two answers from init, leaving the disconnect answer and the
        // two queries in order.
        assertEquals(List.of(HANDLER + " OnInitFailed 0", HANDLER + " OnQueryPurchaseInAppFailed 2",
                HANDLER + " OnQueryPurchaseInApp []"), messages.subList(2, messages.size()));
    }

    // ---- helpers ----

    private static void init() throws Exception {
        // Passes the production id, the handler name, one in-app id and two subscription ids.
        PurchaseBridge.init(false, "elfland", HANDLER, new String[]{"gem_100"}, new String[]{"vip_month", "vip_year"});
        idle();
    }

    private static void addProducts() throws Exception {
        // gem_100 costs $0.99 (990000 micros, USD); each subscription gets offer token "offer-"
        // plus its id and a $4.99 P1M phase.
        BillingClient.addProduct(new ProductDetails("{productId:'gem_100',type:'inapp',title:'100 Gems',description:'Gems',"
                + "oneTimePurchaseOfferDetails:{formattedPrice:'$0.99',priceAmountMicros:990000,priceCurrencyCode:'USD'}}"));
        for (String id : new String[]{"vip_month", "vip_year"}) {
            BillingClient.addProduct(new ProductDetails("{productId:'" + id + "',type:'subs',title:'VIP',description:'VIP',"
                    + "subscriptionOfferDetails:[{offerToken:'offer-" + id + "',pricingPhases:[{formattedPrice:'$4.99',"
                    + "priceAmountMicros:4990000,priceCurrencyCode:'USD',billingPeriod:'P1M'}]}]}"));
        }
    }

    private static Purchase purchase(String productId, String token, int state, boolean acknowledged) throws Exception {
        // purchaseTime is fixed, and orderId and the signature both derive from the token, so
        // assertions can predict them.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseToken", token).put("purchaseTime", 1700000000000L).put("purchaseState", state)
                .put("acknowledged", acknowledged).toString(), "sig-" + token);
    }

    /** Runs the main looper and the event worker until both are quiet. */
    private static void idle() throws InterruptedException {
        // Three rounds let work that one side hands to the other run in turn. The latch counts
        // down when the worker runs the posted task; waiting up to 30 seconds and asserting fails
        // the test if it never does.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch worker = new CountDownLatch(1);
            EventWorker.get().run(worker::countDown);
            assertTrue(worker.await(30, TimeUnit.SECONDS));
        }
    }

    private List<String> messages() {
        List<String> list = new ArrayList<>();
        // Keeps only the UnitySendMessage lines and strips their prefix.
        for (String line : out.text().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) list.add(line.substring("UnitySendMessage ".length()));
        }
        return list;
    }

    /**
     * Fails unless exactly one upload arrived holding exactly one event.
     */
    private JSONObject onlyEvent() throws Exception {
        List<StubServer.Request> requests = server.requests(EVENTS);
        assertEquals(1, requests.size());
        JSONArray events = new JSONObject(requests.get(0).body).getJSONArray("events");
        assertEquals(1, events.length());
        return events.getJSONObject(0);
    }
}
