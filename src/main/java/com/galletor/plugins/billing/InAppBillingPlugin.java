/*
 * Cordova plugin that forwards in-app billing actions from JavaScript to the BillingManager
 * singleton. pluginInitialize hands the manager the Cordova interface before any action runs.
 * execute then unpacks the JSON arguments, and each helper passes them on, mostly with
 * MainActivity.getInstance() and the callback context, so BillingManager answers JavaScript
 * through that context.
 */
package com.galletor.plugins.billing;

import galletor.online.chess.MainActivity;

import com.galletor.plugins.log.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppBillingPlugin extends CordovaPlugin {

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        BillingManager billingManager = BillingManager.getInstance();
        billingManager.setCordova(cordova);
    }

    // Dispatches execute() actions to the appropriate plugin methods.
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Stays false only when an exception is thrown; any action name that does not throw,
        // including an unrecognised one, returns true.
        boolean result = false;

        try {
            if (action.equals("setVerificationURL")) {
                setVerificationURL(callbackContext, (String) args.get(0));
            } else if (action.equals("getInAppItems")) {
                getInAppItems(callbackContext, (JSONArray) args.get(0));
            } else if (action.equals("launchPurchaseFlow")) {
                // The third and fourth arguments are optional and default to null; for a
                // two-element args array both stay null and the purchase is an ordinary one, while
                // subscription replacement needs both present.
                String oldSubscriptionSku = null;
                String oldSubscriptionPurchaseToken = null;
                if(args.length() > 2) { oldSubscriptionSku = (String) args.get(2); }
                if(args.length() > 3) { oldSubscriptionPurchaseToken = (String) args.get(3); }
                launchPurchaseFlow(callbackContext, (String) args.get(0), (String) args.get(1), oldSubscriptionSku, oldSubscriptionPurchaseToken);
            } else if (action.equals("checkForPurchasesAndConsume")) {
                checkForPurchasesAndConsume(callbackContext);
            } else if (action.equals("consumePurchase")) {
                consumePurchase(callbackContext, (String) args.get(0));
            }

            result = true;
        } catch (Exception e) {
            // A missing argument (JSONException), a non-string where a string is cast
            // (ClassCastException) or an IOException from logging all end here and are reported as
            // the exception's text.
            callbackContext.error(e.toString());
        }
        return result;
    }

    private void setVerificationURL(CallbackContext callbackContext, String verificationURL) {
        BillingManager.getInstance().setVerificationURL(verificationURL);
    }

    private void getInAppItems(CallbackContext callbackContext, JSONArray sku) throws JSONException {
        // Copies the JSON array into a list of strings, e.g. ["a","b"] becomes [a, b]; an empty
        // array gives an empty list.
        ArrayList<String> skuList = new ArrayList<String> ();
        for (int i = 0; i < sku.length(); i++) {
            skuList.add((String) sku.get(i));
        }

        BillingManager.getInstance().getInAppItems(MainActivity.getInstance(), callbackContext, skuList);
    }

    private void launchPurchaseFlow(CallbackContext callbackContext, String sku, String developerPayload, String oldSubscriptionSku, String oldSubscriptionPurchaseToken) throws JSONException {
        BillingManager.getInstance().launchPurchaseFlow(MainActivity.getInstance(), callbackContext, sku, developerPayload, oldSubscriptionSku, oldSubscriptionPurchaseToken);
    }
    
    private void checkForPurchasesAndConsume(CallbackContext callbackContext) throws IOException{
        Logger.appendLog("InAppBillingPlugin.checkForPurchasesAndConsume");

        BillingManager.getInstance().checkForPurchasesAndConsume(MainActivity.getInstance(), callbackContext);
    }

    private void consumePurchase(CallbackContext callbackContext, String purchaseToken) throws IOException{
        Logger.appendLog("InAppBillingPlugin.consumePurchase");

        BillingManager.getInstance().consumePurchase(MainActivity.getInstance(), callbackContext, purchaseToken);
    }
    
}
