/*
 * Holds everything needed for one purchase and, when call() is given a BillingClient, builds the
 * Play Billing flow parameters and launches the purchase screen on the activity's main thread. The
 * product details decide whether a subscription offer token is added. The two old-subscription
 * values decide whether the purchase replaces an existing subscription. Failures while building or
 * launching are reported through the stored callback context as BillingManager's JSON error.
 */
package com.galletor.plugins.billing.data;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.galletor.plugins.billing.BillingManager;
import com.google.common.collect.ImmutableList;

import org.apache.cordova.CallbackContext;

public class PurchaseItemRequest {
    private Activity activity;
    private CallbackContext callbackContext;
    private ProductDetails productDetails;
    private String developerPayload;
    private String oldSubscriptionSku;
    private String oldSubscriptionPurchaseToken;

    public PurchaseItemRequest(
            Activity activity,
            CallbackContext callbackContext,
            ProductDetails productDetails,
            String developerPayload,
            String oldSubscriptionSku,
            String oldSubscriptionPurchaseToken) {
        this.activity = activity;
        this.callbackContext = callbackContext;
        this.productDetails = productDetails;
        this.developerPayload = developerPayload;
        this.oldSubscriptionSku = oldSubscriptionSku;
        this.oldSubscriptionPurchaseToken = oldSubscriptionPurchaseToken;
    }

    public void call(BillingClient billingClient){

        // Posting to the activity's main looper makes the flow start on the main thread whatever
        // thread call() runs on; call() itself returns before any of the work is done.
        Handler mainHandler = new Handler(activity.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails);

                    // Subscriptions always take the first offer's token; if the offer list is
                    // empty or null the lookup throws, and the catch below reports it.
                    if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
                        // For One-time products, "setOfferToken" method shouldn't be called.
                        // For Subscriptions, to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                        // for a list of offers that are available to the user
                        productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    // One product per purchase: the list holds exactly the single
                    // ProductDetailsParams built above.
                    ImmutableList productDetailsParamsList = ImmutableList.of(productDetailsParamsBuilder.build());

                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(developerPayload); // Specify an optional obfuscatedId that is tied to the user's account in your app.

                    // Replacement needs both old values, but only the purchase token goes into the
                    // update params; the old SKU just gates this branch. DEFERRED replacement
                    // keeps the old subscription until its renewal, when the new one takes over.
                    if (oldSubscriptionSku != null && oldSubscriptionPurchaseToken != null){
                        builder = builder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams
                                                .newBuilder()
                                                .setOldPurchaseToken(oldSubscriptionPurchaseToken)
                                                .setSubscriptionReplacementMode(
                                                        BillingFlowParams.SubscriptionUpdateParams
                                                        .ReplacementMode
                                                        .DEFERRED)
                                                .build()
                                              );
                    }

                    BillingFlowParams billingFlowParams = builder.build();

                    // Launch the billing flow
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                } catch (Exception e) {
                    // Any exception from building or launching is turned into a JSON error for
                    // JavaScript; no success result is sent from this class.
                    callbackContext.error(BillingManager.getJsonError(e));
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
