/*
 * Fetches Google Play install referrer data for the JavaScript side of a Cordova app. execute
 * routes the "getInstallReferrer" action to getInstallReferrer, which opens an
 * InstallReferrerClient connection and waits for the setup callback. A response of OK hands the
 * client to fetchReferrerDetails, which builds the JSON result and ends the connection in its
 * finally block. Every other setup code, and any exception thrown by startConnection, sends an
 * error to the callback and ends the connection there instead.
 */
package com.galletor.plugins.referrer;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstallReferrerPlugin extends CordovaPlugin {

    private static final String TAG = "InstallReferrerPlugin";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("getInstallReferrer".equals(action)) {
            getInstallReferrer(callbackContext);
            return true;
        }
        return false;
    }

    private void getInstallReferrer(final CallbackContext callbackContext) {
        Context context = cordova.getContext();
        // Without a context no client can be built, so the request fails at once through the
        // callback.
        if (context == null) {
            callbackContext.error("Context is null. Plugin initialization error.");
            return;
        }

        // Each call keeps its own client, so the listener, cleanup and fetchReferrerDetails all
        // close this same client even when calls overlap.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        try {
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK passes the client on without closing it, because
                    // fetchReferrerDetails ends the connection once the details are read; the
                    // other branches close it here after reporting the error.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            fetchReferrerDetails(referrerClient, callbackContext);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            callbackContext.error("Feature not supported by Play Store on this device.");
                            cleanup();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            callbackContext.error("InstallReferrer Service unavailable.");
                            cleanup();
                            break;
                        default:
                            callbackContext.error("Unexpected response code: " + responseCode);
                            cleanup();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.w(TAG, "InstallReferrer service disconnected.");
                }

                private void cleanup() {
                    if (referrerClient != null) {
                        referrerClient.endConnection();
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures thrown synchronously by startConnection, before any listener method
            // has run.
            Log.e(TAG, "Exception while starting InstallReferrer connection: " + e.getMessage(), e);
            callbackContext.error("Exception: " + e.getMessage());
            if (referrerClient != null) {
                referrerClient.endConnection();
            }
        }
    }

    private void fetchReferrerDetails(InstallReferrerClient referrerClient, CallbackContext callbackContext) {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            JSONObject returnObj = new JSONObject();
            // The referrer string and both timestamps, in seconds, are copied as ReferrerDetails
            // returns them.
            returnObj.put("referrerUrl", response.getInstallReferrer());
            returnObj.put("referrerClickTimestampSeconds", response.getReferrerClickTimestampSeconds());
            returnObj.put("installBeginTimestampSeconds", response.getInstallBeginTimestampSeconds());

            callbackContext.success(returnObj);
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving referrer details: " + e.getMessage(), e);
            callbackContext.error("Failed to get referrer details: " + e.getMessage());
        } finally {
            if (referrerClient != null) {
                referrerClient.endConnection();
            }
        }
    }
}
