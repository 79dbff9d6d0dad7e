// Stand-in for Google Play Billing's BillingClient together with the Play Store behind it; neither can
// be had here. The store's catalogue and this user's owned purchases are kept in memory, and every
// answer is posted to the main looper, where the library delivers it. The user pays nothing: a
// purchase flow ends as cancelled unless a test's own call (makeNextFlowPaidForTest) made the next one
// paid. Only tests call the *ForTest methods.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    // The store: its catalogue by product id (null while the store can't reach it) and the owned
    // purchases by token.
    private static Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static boolean nextFlowPaid = false;
    private static int orderCount = 0;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test-only: opens a fresh store whose catalogue holds these entries ({productId, type, title,
     * description, price}) and nothing owned; null leaves the catalogue unreachable, so product
     * queries fail with SERVICE_UNAVAILABLE.
     */
    public static void setCatalogueForTest(JSONArray products) {
        ownedPurchases.clear();
        nextFlowPaid = false;
        catalogue = products == null ? null : new LinkedHashMap<>();
        for (int i = 0; products != null && i < products.length(); i++) {
            ProductDetails details = new ProductDetails(products.optJSONObject(i));
            catalogue.put(details.getProductId(), details);
        }
    }

    /** Test-only: the user pays for the next purchase flow. */
    public static void makeNextFlowPaidForTest() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // Nothing here leaves a purchase pending or drops the service, so these change nothing.
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        answer(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /** Answers the catalogue's products of the asked ids and types; unknown ids are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        answer(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : catalogue == null
                    ? Collections.<QueryProductDetailsParams.Product>emptyList() : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
            int code = catalogue == null ? BillingResponseCode.SERVICE_UNAVAILABLE : BillingResponseCode.OK;
            responseListener.onProductDetailsResponse(new BillingResult(code), new QueryProductDetailsResult(found));
        });
    }

    /**
     * The store's purchase screen: the user cancels it, unless the flow was made paid; then the
     * product is bought and owned, with a new token and order id.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        answer(() -> {
            if (!nextFlowPaid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            nextFlowPaid = false;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA.0000-" + (++orderCount));
                json.put("packageName", activity.getPackageName());
                json.put("productIds", new JSONArray().put(params.productDetailsParamsList.get(0).productDetails.getProductId()));
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
                json.put("acknowledged", false);
                Purchase purchase = signed(json);
                ownedPurchases.put(purchase.getPurchaseToken(), purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        answer(() -> {
            List<Purchase> owned = new ArrayList<>();
            for (Purchase purchase : ownedPurchases.values()) {
                if (catalogue.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                    owned.add(purchase);
                }
            }
            responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        answer(() -> {
            boolean owned = ownedPurchases.remove(params.purchaseToken) != null;
            responseListener.onConsumeResponse(new BillingResult(owned
                    ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        answer(() -> {
            Purchase purchase = ownedPurchases.get(params.purchaseToken);
            try {
                if (purchase != null) {
                    ownedPurchases.put(params.purchaseToken,
                            signed(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true)));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null
                    ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    // The store signs what it writes; nothing here holds the store's key, so the signature is the
    // JSON's SHA-256 digest.
    private static Purchase signed(JSONObject json) throws JSONException {
        String text = json.toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // All store work runs on the main looper, one answer after another.
    private static void answer(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
