/*
 * Consumes either one new purchase or a list of remaining purchases in the background, asking
 * BillingManager for a server-validated consume of each product, then reports each purchase's JSON
 * beside its status through a Cordova callback. The callback must be set through
 * setCallBackContext before the task finishes; otherwise the results are dropped. Statuses are
 * keyed by each purchase's first product ID, so two purchases sharing that ID keep only the later
 * status.
 */
package com.galletor.plugins.billing.data;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;
import com.galletor.plugins.billing.BillingManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumePurchasesWithServerValidation extends AsyncTask<Activity, Void, Map<String, JSONObject>> {
    private CallbackContext callbackContext;
    private List<Purchase> purchases;
    private Purchase purchase;


    public ConsumePurchasesWithServerValidation(List<Purchase> remainingPurchases) {
            this.purchases = remainingPurchases;
        }
        public ConsumePurchasesWithServerValidation(Purchase newPurchase) {
            this.purchase = newPurchase;
        }
        @Override
        protected Map<String, JSONObject> doInBackground(Activity... activities) {
            Map<String, JSONObject> statusByProduct = new HashMap<>();
            // Only activities[0] is used, so execute must be passed at least one Activity.
            for (Purchase purchase : getPurchases()) {
                statusByProduct.put(purchase.getProducts().get(0),
                        BillingManager.getInstance().consumePurchaseWithServerValidation(activities[0],
                                purchase.getProducts().get(0)));
            }
            return statusByProduct;
        }
        /**
         * A single purchase takes precedence; the list is used only when the single-purchase
         * constructor was not used.
         */
        private Collection<Purchase> getPurchases() {
            if (purchase != null) {
                return Collections.singleton(purchase);
            }
            return purchases;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> statusByProduct) {
            if (this.callbackContext == null) {
                return;
            }

            try {
                // The single-purchase case answers with one object; the list case answers with an
                // array in the list's order, looking each status up by first product ID.
                if (this.purchase != null) {
                    JSONObject message = new JSONObject();
                    message.put("purchaseObj", new JSONObject(this.purchase.getOriginalJson()));
                    message.put("statusObj", statusByProduct.get(this.purchase.getProducts().get(0)));
                    this.callbackContext.success(message);
                } else {
                    JSONArray responseArray = new JSONArray();
                    for (Purchase purchase : purchases) {
                        JSONObject message = new JSONObject();
                        message.put("purchaseObj", new JSONObject(purchase.getOriginalJson()));
                        message.put("statusObj", statusByProduct.get(purchase.getProducts().get(0)));
                        responseArray.put(message);
                    }
                    this.callbackContext.success(responseArray);
                }
            } catch(JSONException e) {
                // Any JSON failure, such as unparsable original purchase JSON, sends an error
                // instead of a partial result.
                this.callbackContext.error(BillingManager.getJsonError(e));
            }
        }

    public ConsumePurchasesWithServerValidation setCallBackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        return this;
    }
    }
