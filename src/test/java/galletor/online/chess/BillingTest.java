/*
 * Exercises InAppBillingPlugin and BillingManager against a product catalogue set for each test
 * and a local VerificationServer. It covers loading products, a paid purchase that is validated
 * and consumed, purchase-flow errors, and purchases the server missed. It also checks the status
 * strings kept per product in the "Billing" shared preferences. Several tests buy while the
 * verification URL points at a closed port, so the purchase stays cached. They then point the URL
 * back and expect checkForPurchasesAndConsume, consumePurchase or a restart to finish it.
 * BillingManager is process-wide, so setup empties its cached purchases and teardown stops the
 * server.
 */
package galletor.online.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galletor.plugins.billing.BillingManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import verificationserver.VerificationServer;

/** InAppBillingPlugin's jobs, through the billing stand-in and the verification server stand-in. */
public class BillingTest extends AppTestCase {

    /**
     * getStatus returns an int, so statuses are compared as enum ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private VerificationServer server;
    /**
     * JUnit makes a new test instance per test, but getInstance hands each of them the same
     * manager.
     */
    private BillingManager billing = BillingManager.getInstance();

    @Before
    public void openStoreAndServer() throws Exception {
        // Two in-app products and one subscription. loadItems never requests coins_500, which
        // purchaseFlowErrors relies on to get an unloaded product.
        BillingClient.setCatalogueForTest(new JSONArray()
                .put(product("coins_100", BillingClient.ProductType.INAPP, "100 coins", "€0.99"))
                .put(product("coins_500", BillingClient.ProductType.INAPP, "500 coins", "€3.99"))
                .put(product("gold_subscription_month", BillingClient.ProductType.SUBS, "Gold", "€4.99")));
        // The manager lives as long as the process; this one starts with nothing cached.
        billing.setPurchases(new ArrayList<>());
        // A fresh server for each test; setVerificationURL sends its URL to the plugin so
        // validation requests reach it.
        server = new VerificationServer();
        setVerificationURL(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static JSONObject product(String id, String type, String title, String price) throws Exception {
        return new JSONObject().put("productId", id).put("type", type).put("title", title)
                .put("description", title + " for the game").put("price", price);
    }

    private void setVerificationURL(String url) throws Exception {
        // The URL is wrapped in a one-element array built with JSONArray, so quotes and slashes in
        // it are escaped.
        call("InAppBillingPlugin", "setVerificationURL", new JSONArray().put(url).toString());
    }

    private PluginResult loadItems() throws Exception {
        // Requests only coins_100 and the subscription; the reply is expected to list the in-app
        // item first, then the subscription.
        return call("InAppBillingPlugin", "getInAppItems", "[[\"coins_100\",\"gold_subscription_month\"]]").await();
    }

    private Callback buyCoins() throws Exception {
        // Products must be loaded before a purchase flow. Without makeNextFlowPaidForTest the flow
        // ends as a user cancel, as purchaseFlowErrors shows.
        loadItems();
        BillingClient.makeNextFlowPaidForTest();
        Callback callback = call("InAppBillingPlugin", "launchPurchaseFlow", "[\"coins_100\",\"account-7\"]");
        callback.await();
        return callback;
    }

    /** A purchase made while the server could not be reached: owned by the store and cached by the app. */
    private Purchase buyWhileServerIsDown() throws Exception {
        // Port 0 picks a free port, and the socket closes at the end of the try, so nothing
        // listens there. Validation then fails: the reply has no statusObj and the purchase stays
        // cached for server consumption.
        try (ServerSocket socket = new ServerSocket(0)) {
            setVerificationURL("http://127.0.0.1:" + socket.getLocalPort() + "/googlePlayPurchase");
        }
        JSONObject reply = new JSONObject(buyCoins().await().getMessage());
        assertFalse(reply.has("statusObj"));
        setVerificationURL(server.getUrl());
        // Index 0 is the purchase just made, since setup emptied the cache.
        return billing.getPurchasesForServerConsumption(activity).get(0);
    }

    private PluginResult check() throws Exception {
        return call("InAppBillingPlugin", "checkForPurchasesAndConsume", "[]").await();
    }

    /**
     * Keyed by product id; null means nothing is kept for that product, which the tests take as
     * consumed.
     */
    private String savedStatus(String productId) {
        return activity.getSharedPreferences("Billing", Context.MODE_PRIVATE).getString(productId, null);
    }

    private String log() throws Exception {
        // Reads log.txt in the files dir, where Logger appends timestamped lines; tests look for a
        // plugin action name in it.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath()), "UTF-8");
    }

    @Test
    public void inAppItemsThenSubscriptions() throws Exception {
        PluginResult result = loadItems();
        assertEquals(OK, result.getStatus());
        JSONArray items = new JSONArray(result.getMessage());
        assertEquals(2, items.length());
        JSONObject coins = items.getJSONObject(0);
        assertEquals("coins_100", coins.getString("sku"));
        assertEquals("100 coins", coins.getString("title"));
        assertEquals("€0.99", coins.getString("price"));
        assertEquals("inapp", coins.getString("type"));
        assertEquals("100 coins for the game", coins.getString("description"));
        JSONObject gold = items.getJSONObject(1);
        assertEquals("gold_subscription_month", gold.getString("sku"));
        assertEquals("subs", gold.getString("type"));
        assertEquals("€4.99", gold.getString("price"));
    }

    @Test
    public void failedProductQueryIsAnError() throws Exception {
        // A null catalogue makes the product query fail, and the error message carries the billing
        // result code.
        BillingClient.setCatalogueForTest(null);
        PluginResult result = loadItems();
        assertEquals(ERROR, result.getStatus());
        assertEquals("BillingResult : 2", new JSONObject(result.getMessage()).getString("message"));
    }

    @Test
    public void paidPurchaseIsValidatedAndConsumed() throws Exception {
        Callback callback = buyCoins();
        // await returns the last result, here the one buyCoins already waited for. The final size
        // check shows that no second reply follows.
        PluginResult result = callback.await();
        JSONObject reply = new JSONObject(result.getMessage());
        assertEquals(OK, result.getStatus());
        assertEquals("coins_100", reply.getJSONObject("purchaseObj").getJSONArray("productIds").getString(0));
        assertEquals("account-7", reply.getJSONObject("purchaseObj").getString("obfuscatedAccountId"));
        assertTrue(reply.getJSONObject("statusObj").getBoolean("success"));
        assertTrue(reply.getJSONObject("statusObj").getBoolean("serverConsumed"));

        // Consumption completes after the reply, so the test waits for the saved status to clear
        // before expecting check to return an empty array.
        idleUntil("consumed", () -> savedStatus("coins_100") == null);
        assertEquals("[]", check().getMessage());
        assertEquals(1, callback.results.size());
    }

    @Test
    public void purchaseFlowErrors() throws Exception {
        // Not loaded by getInAppItems yet.
        PluginResult notLoaded = call("InAppBillingPlugin", "launchPurchaseFlow", "[\"coins_500\",\"account-7\"]").await();
        assertEquals(ERROR, notLoaded.getStatus());

        // With products loaded but no paid flow requested, the purchase ends as a cancel, reported
        // with this message.
        loadItems();
        PluginResult cancelled = call("InAppBillingPlugin", "launchPurchaseFlow", "[\"coins_100\",\"account-7\"]").await();
        assertEquals(ERROR, cancelled.getStatus());
        assertEquals("Billing error. User Cancelled", new JSONObject(cancelled.getMessage()).getString("message"));
    }

    @Test
    public void checkValidatesAndConsumesWhatTheServerMissed() throws Exception {
        // With nothing bought, check still replies and logs its action name.
        assertEquals("[]", check().getMessage());
        assertTrue(log().contains("InAppBillingPlugin.checkForPurchasesAndConsume"));

        Purchase purchase = buyWhileServerIsDown();
        // check sends the cached purchase to the now-reachable server and replies with that
        // purchase's token and a statusObj saying the server consumed it.
        JSONObject reply = new JSONObject(check().getMessage());
        assertEquals(purchase.getPurchaseToken(), reply.getJSONObject("purchaseObj").getString("purchaseToken"));
        assertTrue(reply.getJSONObject("statusObj").getBoolean("serverConsumed"));
        idleUntil("consumed", () -> savedStatus("coins_100") == null);
        assertEquals("[]", check().getMessage());
    }

    @Test
    public void alreadyProcessedIsKeptThenConsumedLocally() throws Exception {
        Purchase purchase = buyWhileServerIsDown();
        // Another install of the same account got the purchase to the server first.
        server.process(purchase.getOriginalJson(), purchase.getSignature());

        // Since the server already has this purchase, check gets success false with
        // "alreadyProcessed". The product's saved status becomes "alreadyProcessed_" plus the
        // token, an underscore and the purchase state.
        JSONObject status = new JSONObject(check().getMessage()).getJSONObject("statusObj");
        assertFalse(status.getBoolean("success"));
        assertEquals("alreadyProcessed", status.getString("errorMsg"));
        String kept = "alreadyProcessed_" + purchase.getPurchaseToken() + "_" + Purchase.PurchaseState.PURCHASED;
        assertEquals(kept, savedStatus("coins_100"));

        // The next check reports the saved string itself as errorMsg; after that the purchase is
        // consumed and the saved status cleared.
        assertEquals(kept, new JSONObject(check().getMessage()).getJSONObject("statusObj").getString("errorMsg"));
        idleUntil("consumed", () -> savedStatus("coins_100") == null);
        assertEquals("[]", check().getMessage());
    }

    @Test
    public void consumePurchaseOfACachedItem() throws Exception {
        buyWhileServerIsDown();
        // consumePurchase takes a product id, consumes the cached purchase, and logs the action
        // name.
        assertEquals(OK, call("InAppBillingPlugin", "consumePurchase", "[\"coins_100\"]").await().getStatus());
        assertTrue(log().contains("InAppBillingPlugin.consumePurchase"));
        assertEquals("[]", check().getMessage());

        // Subscriptions are acknowledged, never consumed: no reply at all.
        Callback ignored = call("InAppBillingPlugin", "consumePurchase", "[\"gold_subscription_month\"]");
        // Running the looper first ensures that any reply would already have been recorded before
        // the emptiness check.
        idle();
        assertTrue(ignored.results.isEmpty());
    }

    @Test
    public void branchesThatNeverReachOrRepeatTheServer() throws Exception {
        // BillingManager is called directly; with nothing cached for coins_100 it answers
        // "unknownItem" without contacting the server.
        assertEquals("unknownItem", billing.consumePurchaseWithServerValidation(activity, "coins_100").getString("errorMsg"));

        // Template for a hand-built purchase, where %s fills the token suffix and %d the state,
        // giving tokens "t-pending" and "t-unsigned".
        String json = "{\"orderId\":\"GPA.1\",\"productIds\":[\"coins_500\"],\"purchaseToken\":\"t-%s\",\"purchaseState\":%d}";
        billing.addPurchase(new Purchase(String.format(json, "pending", Purchase.PurchaseState.PENDING), "signature"));
        assertEquals("pendingPurchase", billing.consumePurchaseWithServerValidation(activity, "coins_500").getString("errorMsg"));

        // An unsigned purchase is invalid for the server, and never sent again.
        billing.addPurchase(new Purchase(String.format(json, "unsigned", Purchase.PurchaseState.PURCHASED), ""));
        assertEquals("invalid", billing.consumePurchaseWithServerValidation(activity, "coins_500").getString("errorMsg"));
        // Stopping the server shows the repeat call needs no server. It answers "willNotProcess_"
        // plus the token and state, in the same layout as the alreadyProcessed string.
        server.stop();
        assertEquals("willNotProcess_t-unsigned_1",
                billing.consumePurchaseWithServerValidation(activity, "coins_500").getString("errorMsg"));
    }

    @Test
    public void restartChecksAndDestroyEndsTheConnection() throws Exception {
        buyWhileServerIsDown();
        // pause, stop and restart walk the activity through onRestart, after which the cached
        // purchase is expected to be consumed without any action call. An exception while polling
        // counts as not empty yet.
        controller.pause().stop().restart();
        idleUntil("consumed on restart", () -> {
            try {
                return billing.getPurchasesForServerConsumption(activity).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("[]", check().getMessage());

        // billingClient is private, so it is read by reflection. The client must be ready before
        // destroy, and afterwards both disconnected and cleared from the manager.
        Field clientField = BillingManager.class.getDeclaredField("billingClient");
        clientField.setAccessible(true);
        BillingClient client = (BillingClient) clientField.get(billing);
        assertTrue(client.isReady());
        controller.destroy();
        assertFalse(client.isReady());
        assertNull(clientField.get(billing));
    }
}
