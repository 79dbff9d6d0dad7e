/*
 * Singleton that bridges a Cordova plugin to the Play Billing library. It keeps one BillingClient
 * and queues callers while that client is being set up. It looks up product details for in-app and
 * subscription ids, launches purchases, and posts each finished purchase to a verification server
 * before consuming or acknowledging it. Purchases are cached by first product id, and
 * ProductDetails are cached by getInAppItems for launchPurchaseFlow to read, so item lookup must
 * come before a purchase. Each product's server outcome is stored in the "Billing"
 * SharedPreferences as a status tied to purchase token and state, so a repeated check can finish
 * locally without posting again.
 */
package com.galletor.plugins.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import galletor.online.chess.MainActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galletor.plugins.billing.data.CallbackWithError;
import com.galletor.plugins.billing.data.PurchaseItemRequest;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BillingClient built in connect registers this object as its listener, so results of every
 * purchase flow arrive in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Created eagerly, and the constructor is private, so every caller shares this one object and
     * all of its connection and cache state.
     */
    private static BillingManager instance = new BillingManager();
    private BillingClient billingClient;
    /**
     * Keyed by the first product id of each purchase, so a later purchase of the same product
     * replaces the earlier entry; setPurchases swaps in a whole new map.
     */
    private HashMap<String, Purchase> purchases = new HashMap<>();
    /**
     * Read on every server validation; setVerificationURL replaces it for all later posts.
     */
    private String verificationURL = "https://www.play-hub.example/googlePlayPurchase";
    /**
     * Filled by getInAppItems and read by launchPurchaseFlow; an id never returned by a lookup
     * yields null details for the purchase request.
     */
    private HashMap<String, ProductDetails> skuDetailsMap = new HashMap<>();
    private CordovaInterface cordova;
    /**
     * Set by launchPurchaseFlow because the flow's outcome arrives later through
     * onPurchasesUpdated, not as a return value.
     */
    private CallbackContext purchasesCallback;
    /**
     * isConnecting and pendingConnectCalls are read and changed under billingLock while a
     * connection is set up, so calls that arrive meanwhile queue instead of starting a second
     * client.
     */
    private boolean isConnecting = false;
    private final List<PendingConnectCall> pendingConnectCalls = new ArrayList<>();
    private final Object billingLock = new Object();

    public static BillingManager getInstance() {
        return instance;
    }

    private BillingManager() {
    }

    public void setVerificationURL(String verificationURL) {
        this.verificationURL = verificationURL;
    }

    public void setCordova(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaInterface getCordova() {
        return cordova;
    }

    /**
     * Runs runAfterConnection once the client is ready. If a connection is already being set up,
     * the call is queued. If the client is ready, the runnable runs at once on the calling thread
     * while billingLock is held. Otherwise the old client is discarded, a new one is built and
     * started, and the queued runnables later run on the main thread. On failure each queued
     * callbackContext receives a getJsonError object; a null callbackContext gets no report.
     */
    public void connect(final Activity ctx, final CallbackContext callbackContext, final Runnable runAfterConnection) {
        synchronized (billingLock) {
            if (isConnecting) {
                pendingConnectCalls.add(new PendingConnectCall(runAfterConnection, callbackContext));
                return;
            }

            // If already connected, just run
            if (isConnected()) {
                if (runAfterConnection != null) runAfterConnection.run();
                return;
            }

            // The first caller's own work goes into the queue too, so it runs in the same batch as
            // any calls that arrive before setup ends.
            isConnecting = true;
            pendingConnectCalls.add(new PendingConnectCall(runAfterConnection, callbackContext));
        }

        // Clean up old connection if it exists
        dispose();

        // Build new billing client
        billingClient = BillingClient.newBuilder(ctx)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .enableAutoServiceReconnection()
                .build();

        // Start connection
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // An OK setup result is followed by polling isReady: one immediate check and then
                // up to 5 more at 300 ms spacing. For example, if the client turns ready on the
                // third check, the queue runs about 600 ms after setup.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // The counter is a field of this Runnable, so it keeps its value each time
                        // the same instance is reposted with postDelayed.
                        int attempts = 0;
                        final int maxAttempts = 5;
                        final int delayMillis = 300;

                        @Override
                        public void run() {
                            if (billingClient != null && billingClient.isReady()) {
                                // Now truly ready — execute callbacks
                                List<PendingConnectCall> callsToRun;
                                // The queue is copied and cleared under the lock and then run
                                // outside it, so a runnable that queues new work does not change
                                // the list being iterated.
                                synchronized (billingLock) {
                                    isConnecting = false;
                                    callsToRun = new ArrayList<>(pendingConnectCalls);
                                    pendingConnectCalls.clear();
                                }
                                // Only the runnables run on success; the stored callbackContext is
                                // used only to report failures.
                                for (PendingConnectCall call : callsToRun) {
                                    if (call.runnable != null) call.runnable.run();
                                }
                            } else if (attempts < maxAttempts) {
                                attempts++;
                                new Handler(Looper.getMainLooper()).postDelayed(this, delayMillis);
                            } else {
                                // Give up after max retries
                                synchronized (billingLock) {
                                    // Clearing the flag before failing the queue lets the next
                                    // connect call start a fresh attempt, and dispose makes
                                    // isConnected false for it.
                                    isConnecting = false;
                                    for (PendingConnectCall call : pendingConnectCalls) {
                                        if (call.callbackContext != null) {
                                            call.callbackContext.error(getJsonError(
                                                    new RuntimeException("BillingClient reported OK but never became ready.")));
                                        }
                                    }
                                    pendingConnectCalls.clear();
                                    dispose();
                                }
                            }
                        }
                    });
                } else {
                    // Setup returned a non-OK code, so every queued caller gets an error carrying
                    // that code, and the client is dropped so the next connect rebuilds it.
                    synchronized (billingLock) {
                        isConnecting = false;
                        for (PendingConnectCall call : pendingConnectCalls) {
                            if (call.callbackContext != null) {
                                call.callbackContext.error(getJsonError(new RuntimeException(
                                        "onBillingSetupFinished failed. Billing Result Code: " + result.getResponseCode())));
                            }
                        }
                        pendingConnectCalls.clear();
                        dispose();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On a service disconnect, pending callers are failed and the client reference is
                // cleared, so the next connect starts over from a new client.
                isConnecting = false;
                for (PendingConnectCall call : pendingConnectCalls) {
                    if (call.callbackContext != null) {
                        call.callbackContext.error(getJsonError(new RuntimeException("onBillingServiceDisconnected")));
                    }
                }
                dispose();
                pendingConnectCalls.clear();
            }
        });
    }

    private boolean isConnected() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Splits the ids by whether they contain "subscription", queries SUBS and then INAPP details,
     * and answers with one JSON array of sku, title, price, type and description. For example,
     * ["coins_100", "vip_subscription_month"] becomes a SUBS query for vip_subscription_month and
     * an INAPP query for coins_100. Each returned ProductDetails is also cached for
     * launchPurchaseFlow.
     */
    public void getInAppItems(final Activity context, final CallbackContext callbackContext, List<String> skuListFromConfig) {

        // This is in app +subscription both so divide that list

        final List<String> skuListInAppFinal = new ArrayList<>();
        final List<String> skuListSubscriptions = new ArrayList<>();
        for (String skuItem : skuListFromConfig) {
            if (skuItem.contains("subscription"))
                skuListSubscriptions.add(skuItem);
            else
                skuListInAppFinal.add(skuItem);
        }

        // The in-app query runs inside the subscription query's success handler, so both lists are
        // in hand when they are merged; a failure in either one sends a single error and stops.
        getInAppItems(context, callbackContext, skuListSubscriptions, BillingClient.ProductType.SUBS, new CallbackWithError() {
            @Override
            public void onSuccess(final Object skuDetailsSubscriptions) {
                getInAppItems(context, callbackContext, skuListInAppFinal, BillingClient.ProductType.INAPP, new CallbackWithError() {
                    @Override
                    public void onSuccess(Object result) {
                        try {
                            List<ProductDetails> skuDetails = (List<ProductDetails>) result;
                            // The subscription results are appended after the in-app results, so
                            // the array lists in-app items first.
                            skuDetails.addAll((List<ProductDetails>) skuDetailsSubscriptions);
                            JSONArray responseArray = new JSONArray();
                            for (ProductDetails details : skuDetails) {
                                if (details != null) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("sku", details.getProductId());
                                    obj.put("title", details.getTitle());
                                    if (details.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                        // The subscription price is the formatted price of the
                                        // first pricing phase of the first offer; an empty offer
                                        // or phase list throws, and the generic catch turns that
                                        // into an error for the whole call.
                                        ProductDetails.SubscriptionOfferDetails firstOffer = details.getSubscriptionOfferDetails().get(0);
                                        obj.put("price", firstOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                    } else {
                                        // A product without one-time offer details throws here,
                                        // and that likewise fails the whole response through the
                                        // catch below.
                                        obj.put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                    }
                                    obj.put("type", details.getProductType());
                                    obj.put("description", details.getDescription());
                                    responseArray.put(obj);
                                    // Caching by product id lets a later launchPurchaseFlow find
                                    // these details without another query.
                                    skuDetailsMap.put(details.getProductId(), details);
                                }
                            }

                            callbackContext.success(responseArray);
                        } catch (JSONException e) {
                            callbackContext.error(getJsonError(e));
                        } catch (Exception e) {
                            callbackContext.error(getJsonError(e));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callbackContext.error(getJsonError(e));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                callbackContext.error(getJsonError(e));
            }
        });

    }

    /**
     * Queries product details of a single type (INAPP or SUBS) for the given ids once connected,
     * and reports the list or an error through callback. A connection failure is reported by
     * connect straight to callbackContext, so callback is not called in that case.
     */
    private void getInAppItems(final Activity ctx, final CallbackContext callbackContext, final List<String> skuListInApp, final String type, final CallbackWithError callback) {

        Runnable runAfterConnection = new Runnable() {
            @Override
            public void run() {
                if (billingClient != null && billingClient.isReady()) {
                    // Build Product List
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String productId : skuListInApp) {
                        products.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(type) // BillingClient.ProductType.INAPP or SUBS
                                        .build()
                        );
                    }
                    ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(products);

                    // Create query params
                    QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

// Query Product Details
                    billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            // The result list is read before the response code is checked, but it
                            // is passed on only when the code is OK.
                            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                callback.onSuccess(productDetailsList);
                            } else {
                                callback.onError(
                                        new RuntimeException(
                                                "BillingResult : " + billingResult.getResponseCode()
                                        )
                                );
                                // After a failed query the client is discarded, so the next
                                // request reconnects instead of reusing it.
                                dispose();
                            }
                        }
                    });
                } else {
                    // The runnable can run after the client was dropped elsewhere, so readiness is
                    // checked again here.
                    callback.onError(
                            new RuntimeException("BillingClient is not ready after connection."));
                }
            }
        };

        connect(ctx, callbackContext, runAfterConnection);
    }

    /**
     * Stores callbackContext for onPurchasesUpdated and builds the purchase request from cached
     * details, then starts the request on the client once connected. The request's own call method
     * performs the launch.
     */
    public void launchPurchaseFlow(Activity ctx, CallbackContext callbackContext, String productId, String obfuscatedAccountId, String oldSubscriptionSku, String oldSubscriptionPurchaseToken) {
        this.purchasesCallback = callbackContext;
        ProductDetails details = skuDetailsMap.get(productId);
        final PurchaseItemRequest purchaseItemRequest = new PurchaseItemRequest(ctx, callbackContext, details, obfuscatedAccountId, oldSubscriptionSku, oldSubscriptionPurchaseToken);
        Runnable runAfterConnection = new Runnable() {
            @Override
            public void run() {
                if (billingClient != null && billingClient.isReady())
                    purchaseItemRequest.call(billingClient);
            }
        };
        connect(ctx, callbackContext, runAfterConnection);
    }

    /**
     * Validates every cached purchase that getPurchasesForServerConsumption keeps; with none left,
     * it answers an empty JSON array when a callback is present.
     */
    private void consumePurchases(Activity ctx, CallbackContext callbackContext) {
        List<Purchase> purchases = getPurchasesForServerConsumption(ctx);
        int size = purchases.size();

        if (size > 0)
            executeServerConsumptionAndValidation(ctx, purchases, callbackContext);
        else if (callbackContext != null)
            callbackContext.success(new JSONArray());
    }

    /**
     * Rebuilds the purchase cache from the store and then validates and consumes it. In-app
     * purchases are queried first, and only an OK result continues. If subscriptions are supported
     * their purchases are then appended; whether or not that query succeeds, the merged list
     * replaces the cache and consumePurchases runs.
     */
    public void checkForPurchasesAndConsume(final Activity ctx, final CallbackContext callbackContext) {
        // Both query listeners add to this one list, so it ends up with in-app and subscription
        // purchases together.
        List<Purchase> purchases = new ArrayList<>();
        Runnable runAfterConnection = new Runnable() {
            @Override
            public void run() {
                if (billingClient != null && billingClient.isReady()) {
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                    if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        purchases.addAll(list);
                                        // When the device reports no subscription support, only
                                        // in-app purchases are cached and processed.
                                        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            billingClient.queryPurchasesAsync(
                                                            QueryPurchasesParams.newBuilder()
                                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                                    .build(),
                                                    new PurchasesResponseListener() {
                                                        @Override
                                                        public void onQueryPurchasesResponse(BillingResult subBillingResult, List<Purchase> subList) {
                                                            if (subBillingResult != null && subBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                purchases.addAll(subList);
                                                            }
                                                            // setPurchases replaces the cache, so purchases the
                                                            // store no longer returns are dropped from it.
                                                            setPurchases(purchases);
                                                            consumePurchases(ctx, callbackContext);
                                                        }
                                                    }
                                            );
                                        } else {
                                            setPurchases(purchases);
                                            consumePurchases(ctx, callbackContext);
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        };
        connect(ctx, callbackContext, runAfterConnection);
    }

    /**
     * Wraps one purchase in a list, which makes the response a single object rather than an array.
     */
    private void executeServerConsumptionAndValidation(Activity ctx, Purchase purchase, CallbackContext callbackContext) {
        executeServerConsumptionAndValidation(ctx, Collections.singletonList(purchase), callbackContext);
    }

    /**
     * Runs the blocking server validations on the Cordova thread pool, then reports on the UI
     * thread. One purchase yields {purchaseObj, statusObj}; two or more yield an array of such
     * objects in list order. Each validation looks its purchase up in the cache by first product
     * id, so the purchases must already be cached through addPurchase or setPurchases.
     */
    private void executeServerConsumptionAndValidation(Activity ctx, List<Purchase> purchases, CallbackContext callbackContext) {

        final List<Purchase> purchasesFinal = purchases;
        final Activity ctxFinal = ctx;
        final CallbackContext callbackContextFinal = callbackContext;

        getCordova().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                HashMap<String, JSONObject> statusObjects = new HashMap<>();
                for (Purchase purchase : purchasesFinal) {
                    // Results are keyed by first product id, matching how the cache stores
                    // purchases.
                    statusObjects.put(purchase.getProducts().get(0), getInstance().consumePurchaseWithServerValidation(ctxFinal, purchase.getProducts().get(0)));
                }


                ctxFinal.runOnUiThread(() -> {
                    // With no callback, as in background rechecks, the validations and
                    // consumptions still happen; only the report is skipped.
                    if (callbackContextFinal == null) return;

                    try {
                        if (purchasesFinal.size() == 1) {
                            JSONObject obj = new JSONObject();
                            obj.put("purchaseObj", new JSONObject(purchasesFinal.get(0).getOriginalJson()));
                            obj.put("statusObj", statusObjects.get(purchasesFinal.get(0).getProducts().get(0)));
                            callbackContextFinal.success(obj);
                        } else {
                            JSONArray array = new JSONArray();
                            for (Purchase purchase : purchasesFinal) {
                                JSONObject obj = new JSONObject();
                                obj.put("purchaseObj", new JSONObject(purchase.getOriginalJson()));
                                obj.put("statusObj", statusObjects.get(purchase.getProducts().get(0)));
                                array.put(obj);
                            }
                            callbackContextFinal.success(array);
                        }
                    } catch (JSONException e) {
                        callbackContextFinal.error(getJsonError(e));
                    }
                });
            }
        });
    }


    /**
     * Returns a JSON status for the cached purchase of productId. Unknown and pending purchases
     * fail at once. A stored status for the same token and state is acted on without network
     * access: server-consumed and needClientConsumption statuses consume locally and succeed,
     * alreadyProcessed consumes but reports failure, and willNotProcess only reports failure.
     * Otherwise the purchase is posted to verificationURL and the reply is recorded. Returns null
     * if an I/O or JSON exception occurs before a result object exists.
     */
    public JSONObject consumePurchaseWithServerValidation(final Activity ctx, final String productId) {
        // Obtain Purchase object from cache
        final Purchase purchase = purchases.get(productId);
        if (purchase == null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", false);
                obj.put("errorMsg", "unknownItem");
            } catch (JSONException e) {
            }
            return obj;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", false);
                obj.put("errorMsg", "pendingPurchase");
            } catch (JSONException e) {
            }
            return obj;
        }

        // The key joins purchase token and state, so a status saved for one purchase never matches
        // a new purchase of the same product. For token T, a server-consumed record reads
        // serverConsumed_T_ followed by the state number.
        String orderId = purchase.getPurchaseToken() + "_" + purchase.getPurchaseState();
        // Only one status is stored per product id; saving a new one overwrites the previous
        // purchase's record.
        String statusStr = getProperty(ctx, productId);
        Boolean serverConsumed = ("serverConsumed_" + orderId).equals(statusStr);
        Boolean serverConsumedSubscription = ("serverConsumedSubscription_" + orderId).equals(statusStr);
        Boolean needClientCosnumption = ("needClientConsumption_" + orderId).equals(statusStr);
        Boolean alreadyProcessed = ("alreadyProcessed_" + orderId).equals(statusStr);
        Boolean willNotProcess = ("willNotProcess_" + orderId).equals(statusStr);

        // The server already handled this purchase, so only the local step remains;
        // consumePurchase acknowledges subscriptions rather than consuming them.
        if (serverConsumed || serverConsumedSubscription) {
            consumePurchase(ctx, purchase);
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", true);
                obj.put("serverConsumed", true);
            } catch (JSONException e) {
            }
            return obj;
        } else if (needClientCosnumption) {
            consumePurchase(ctx, purchase);
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", true);
                obj.put("needClientConsumption", true);
            } catch (JSONException e) {
            }
            return obj;
        } else if (alreadyProcessed) {
            // The item is still consumed on the device, but the caller receives the stored status
            // string as the error.
            consumePurchase(ctx, purchase);
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", false);
                obj.put("errorMsg", statusStr);
            } catch (JSONException e) {
            }
            return obj;
        } else if (willNotProcess) {
            // No consumption happens here, so the purchase stays owned while the stored rejection
            // is returned.
            JSONObject obj = new JSONObject();
            try {
                obj.put("success", false);
                obj.put("errorMsg", statusStr);
            } catch (JSONException e) {
            }
            return obj;
        } else {

            // Stays null when an exception is caught before the response is parsed.
            JSONObject obj = null;

            try {
                // Connect to server URL
                URL url = new URL(verificationURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // Connect and read each allow 10 seconds, so one validation can hold a pool thread
                // for about 20 seconds.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                // The body is form-encoded as json=<original purchase JSON>&signature=<signature>,
                // each part URL-encoded in UTF-8.
                String postData = URLEncoder.encode("json", "UTF-8") + "=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
                postData += "&" + URLEncoder.encode("signature", "UTF-8") + "=" + URLEncoder.encode(purchase.getSignature(), "UTF-8");
                byte[] postDataBytes = postData.getBytes("UTF-8");
                urlConnection.getOutputStream().write(postDataBytes);

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response
                    InputStream in = new BufferedInputStream(
                            urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, "UTF-8"));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    obj = new JSONObject(result.toString());

                    // Check errors
                    if (obj.has("success")) {
                        if (!obj.getBoolean("success")) {
                            if ("alreadyProcessed".equals(obj.getString("errorMsg"))) {
                                saveProperty(ctx, productId, "alreadyProcessed" + "_" + orderId);
                            } else if ("unknownUser".equals(obj.getString("errorMsg"))) {
                                saveProperty(ctx, productId, "willNotProcess" + "_" + orderId);
                            } else if ("unknownItem".equals(obj.getString("errorMsg"))) {
                                saveProperty(ctx, productId, "willNotProcess" + "_" + orderId);
                            } else if ("invalid".equals(obj.getString("errorMsg"))) {
                                saveProperty(ctx, productId, "willNotProcess" + "_" + orderId);
                            }
                        }

                        if (obj.has("serverConsumed") && obj.getBoolean("serverConsumed")) {
                            // A serverConsumed reply must also carry "subscription"; without it,
                            // getBoolean throws and the rest of the handling is skipped.
                            if (obj.getBoolean("subscription")) {
                                saveProperty(ctx, productId, "serverConsumedSubscription" + "_" + orderId);
                                consumePurchase(ctx, purchase);
                            } else {
                                saveProperty(ctx, productId, "serverConsumed" + "_" + orderId);
                                consumePurchase(ctx, purchase);
                            }
                        }

                        if (obj.has("needClientConsumption") && obj.getBoolean("needClientConsumption")) {
                            // Only the status is saved here; on the next check that status sends
                            // the purchase down the local consumption branch.
                            saveProperty(ctx, productId, "needClientConsumption" + "_" + orderId);
                        }
                    }

                    in.close();
                } else {
                    // A non-200 reply saves no status, so the next check retries the post.
                    obj = new JSONObject();
                    obj.put("success", false);
                    obj.put("errorMsg", "connectionProblem");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Consumes the cached purchase for itemId, and ignores any id containing "subscription". When
     * nothing is cached under that id, the purchase list is refreshed and processed in the
     * background, with no callback.
     */
    public void consumePurchase(Activity ctx, CallbackContext callbackContext, String itemId) {
        if (itemId.contains("subscription")) return;

        // Look up the cached Purchase for the given itemId
        Purchase purchase = purchases.get(itemId);
        if (purchase != null) {
            consumePurchase(ctx, purchase, callbackContext);
        } else {
            getInstance().checkForPurchasesAndConsume(MainActivity.getInstance(), null);
        }
    }

    public void consumePurchase(final Activity ctx, final Purchase purchase) {
        // Same consumption without a callback, used after server validation.
        consumePurchase(ctx, purchase, null);
    }

    /**
     * Posts to the UI thread, connects with no callback of its own, and then works on the purchase
     * only if it is in PURCHASED state. A product id containing "subscription" is acknowledged if
     * it is not yet acknowledged; any other product is consumed, so it can be bought again.
     */
    public void consumePurchase(final Activity ctx, final Purchase purchase, final CallbackContext callbackContext) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                Runnable runAfterConnection = new Runnable() {
                    @Override
                    public void run() {
                        if (billingClient != null && billingClient.isReady()) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                if (callbackContext != null)
                                    callbackContext.error(getJsonError(new RuntimeException("Purchase not completed (still pending or canceled)")));
                                return;
                            }
                            String productId = purchase.getProducts().get(0);
                            if (productId.contains("subscription")) {
                                // Handle subscription purchase consumption/acknowledgement
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        }
                                    };
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackListener);
                                }
                            } else {
                                // Handle consumable purchase consumption
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                ConsumeResponseListener onConsumeListener =
                                        new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    // Consumption successful
                                                    saveProperty(ctx, purchase.getProducts().get(0), null);
                                                    getInstance().removePurchase(purchase);
                                                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                                                    if (callbackContext != null)
                                                        callbackContext.sendPluginResult(result);
                                                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                                    // When the store says the item is not owned, the
                                                    // status is cleared as well, but the cache entry is
                                                    // kept.
                                                    saveProperty(ctx, purchase.getProducts().get(0), null);
                                                    // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
                                                    if (callbackContext != null)
                                                        callbackContext.error(getJsonError(new RuntimeException("Consumption failed, item not owned")));
                                                } else {
                                                    // Other failures keep the saved status, so a later
                                                    // check tries the local consumption again.
                                                    if (callbackContext != null)
                                                        callbackContext.error(getJsonError(new RuntimeException("Consumption failed, error code: " + billingResult.getResponseCode())));
                                                }
                                            }
                                        };
                                billingClient.consumeAsync(consumeParams, onConsumeListener);
                            }
                        } else {
                            if (callbackContext != null)
                                callbackContext.error(getJsonError(new RuntimeException("Client not ready or connected")));
                        }
                    }
                };
                connect(ctx, null, runAfterConnection);
            }
        });
    }

    /**
     * Ends the connection and ignores any exception from doing so; the reference is nulled in
     * finally, so isConnected is false afterwards and connect builds a new client.
     */
    public void dispose() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
        } finally {
            billingClient = null;
        }
    }

    /**
     * Every error sent to JavaScript uses this shape: errorCode -1 plus the exception's message
     * and localized message.
     */
    public static JSONObject getJsonError(Exception e) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorCode", -1);
            obj.put("message", e.getMessage());
            obj.put("localisedMessage", e.getLocalizedMessage());
        } catch (Exception e1) {
        }
        return obj;
    }

    /**
     * A callback that has already delivered a final result is forgotten here, so later purchase
     * updates are not sent to it.
     */
    public CallbackContext getPurchasesCallback() {
        if (purchasesCallback != null)
            if (purchasesCallback.isFinished()) purchasesCallback = null;

        return purchasesCallback;
    }

    /**
     * A null list leaves the cache unchanged; otherwise it is rebuilt, and for duplicate product
     * ids the last purchase in the list wins.
     */
    public void setPurchases(List<Purchase> list) {
        if (list == null) return;
        purchases = new HashMap<String, Purchase>();
        for (Purchase purchase : list)
            purchases.put(purchase.getProducts().get(0), purchase);
    }

    /**
     * Purchases with several products are indexed only by the first one, here and in
     * removePurchase.
     */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getProducts().get(0), purchase);
    }

    public void removePurchase(Purchase purchase) {
        purchases.remove(purchase.getProducts().get(0));
    }

    // Skips subscriptions already marked as server-consumed for their order id.
    public List<Purchase> getPurchasesForServerConsumption(Activity ctx) {
        // Every in-app purchase is kept; only an id containing "subscription" can be skipped by
        // the status test.
        ArrayList<Purchase> uniquePurchaseList = new ArrayList<Purchase>();
        for (Purchase purchase : purchases.values()) {
            String productId = purchase.getProducts().get(0);
            String statusStr = getProperty(ctx, productId);
            if (productId.contains("subscription") && ("serverConsumedSubscription_" + purchase.getOrderId()).equals(statusStr)) ;
            else uniquePurchaseList.add(purchase);
        }
        return uniquePurchaseList;
    }

    /**
     * commit writes synchronously, and a null value deletes the key.
     */
    private void saveProperty(Activity ctx, String key, String value) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("Billing", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getProperty(Activity ctx, String key) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("Billing", Context.MODE_PRIVATE);
        // Returns null when nothing is stored, which matches no status, so validation goes to the
        // server.
        return sharedPref.getString(key, null);
    }

    /**
     * Pairs queued work with the callback that should hear about connection failures.
     */
    private static class PendingConnectCall {
        final Runnable runnable;
        final CallbackContext callbackContext;

        PendingConnectCall(Runnable runnable, CallbackContext callbackContext) {
            this.runnable = runnable;
            this.callbackContext = callbackContext;
        }
    }

    /**
     * Handles results from purchase flows. Purchased items are cached and validated on the server,
     * with MainActivity as the context. Pending items are not cached and only produce an error. A
     * user cancel is reported as an error. Any other code is also reported; then the client is
     * disposed for one specific code, and for the rest the purchase list is rechecked in the
     * background.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Read once, so every purchase in this update reports to the same callback.
        CallbackContext callbackContext = getPurchasesCallback();

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Item purchased successfully, execute server consumption and validation

                    getInstance().addPurchase(purchase);
                    // The purchase is cached just before this because validation reads it back
                    // from the cache by product id.
                    executeServerConsumptionAndValidation(MainActivity.getInstance(), purchase, callbackContext);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Purchase is pending
                    Log.w("Billing", "Purchase is pending: " + purchase.getOrderId());
                    // Optionally notify callback
                    if (callbackContext != null) {
                        callbackContext.error(getJsonError(new RuntimeException("Purchase is pending. Will be finalized once payment is completed.")));
                    }
                } else {
                    // Unknown purchase state
                    Log.e("Billing", "Unexpected purchase state: " + purchase.getPurchaseState());
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle user cancellation
            if (callbackContext != null) {
                callbackContext.error(getJsonError(new RuntimeException("Billing error. User Cancelled")));
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error(getJsonError(new RuntimeException("Billing error. Error Code(billingResult.getResponseCode()): " + billingResult.getResponseCode())));
            }

            // Some error occurred, dispose of bindings only if
            // error code "6" responseCode occurred.
            if (billingResult.getResponseCode() == 6) // responseCode "6" result is "BillingClient.BillingResponseCode.ERROR"
            {
                getInstance().dispose();
            } else {
                // Rechecking the purchase list catches purchases that finished even though the
                // flow returned an error.
                getInstance().checkForPurchasesAndConsume(MainActivity.getInstance(), null);
            }
        }
    }

    // Not supported with BillingClient; always returns null.
    public String getPublicKey() {
        return null;
    }
}
