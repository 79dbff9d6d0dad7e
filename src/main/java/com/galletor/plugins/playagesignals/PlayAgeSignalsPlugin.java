/*
 * Bridges the Play Age Signals API to Cordova, so JavaScript can switch to a fake manager, queue a
 * fake result, query age signals, or open Play's age verification screen. isDebugMode and the two
 * lazily created managers are instance state shared by the actions. setDebugMode with true must
 * therefore run before setFakeResult, and getAgeSignals picks the fake manager only while debug
 * mode is on. The query runs on Cordova's thread pool and answers later through task listeners,
 * sending either a JSON object with status and age or an error object with a code.
 */
package com.galletor.plugins.playagesignals;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAgeSignalsPlugin extends CordovaPlugin {

    /**
     * Created on the first non-debug query and reused after that.
     */
    private AgeSignalsManager realManager;
    private FakeAgeSignalsManager fakeManager;
    private boolean isDebugMode = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("setDebugMode")) {
            // getBoolean throws JSONException for a missing or non-boolean argument, and that
            // exception propagates out of execute.
            isDebugMode = args.getBoolean(0);
            if (isDebugMode && fakeManager == null) {
                fakeManager = new FakeAgeSignalsManager();
            }

            callbackContext.success("Debug mode: " + isDebugMode);
            return true;
        } 
        
        if (action.equals("setFakeResult")) {
            // This checks the manager and not isDebugMode. Because the fake manager is kept after
            // debug mode is turned off, a result can still be queued then, but getAgeSignals will
            // not use it.
            if (fakeManager == null) {
                callbackContext.error("Enable debug mode first.");
                return true;
            }
            
            try {
                // args come in as [ageLower, userStatus]
                Integer ageLower = args.isNull(0) ? null : args.getInt(0);
                // A JSON null in either slot is passed on as a Java null. For example, args [null,
                // 0] build a result with no lower age and user status 0.
                Integer userStatus = args.isNull(1) ? null : args.getInt(1);

                // Sets a one-time fake result. 
                AgeSignalsResult mockResult = AgeSignalsResult.builder()
                    .setAgeLower(ageLower) 
                    .setUserStatus(userStatus)
                    .build();

                fakeManager.setNextAgeSignalsResult(mockResult);
                callbackContext.success("Fake result queued.");
            } catch (Exception e) {
                callbackContext.error("setFakeResult error: " + e.getMessage());
            }
            return true;
        } 

        if (action.equals("getAgeSignals")) {
            getAgeSignals(callbackContext);
            return true;
        } 

        if (action.equals("startGooglePlayVerification")) {
            // Success is sent right after the launch attempt, whichever page opened, without
            // waiting for any verification outcome.
            startGooglePlayVerification();
            callbackContext.success("");
            return true;
        } 

        return false;
    }

    private void getAgeSignals(CallbackContext callbackContext) {
        // execute has already returned true, so every outcome must reach the callback from this
        // background task or from its listeners.
        cordova.getThreadPool().execute(() -> {
            try {
                AgeSignalsManager activeManager;

                // Initialize the correct manager
                if (isDebugMode && fakeManager != null) {
                    activeManager = fakeManager;
                } else {
                    if (realManager == null) {
                        realManager = AgeSignalsManagerFactory.create(cordova.getActivity());
                    }
                    activeManager = realManager;
                }

                AgeSignalsRequest request = AgeSignalsRequest.builder().build();
                // checkAgeSignals returns a Task at once, and its outcome is reported through the
                // listeners registered below.
                Task<AgeSignalsResult> task = activeManager.checkAgeSignals(request);

                task.addOnSuccessListener(result -> {
                    try {
                        JSONObject output = new JSONObject();

                        // Parse User Status
                        Integer status = result.userStatus();
                        String statusString = getStatusEnumString(status);
                        output.put("statusEnum", statusString);
                        // Missing values are sent as -1 so the keys are always present. A null
                        // status also yields statusEnum NULL_OR_OUTSIDE_JURISDICTION.
                        output.put("statusValue", status != null ? status : -1);

                        // Parse Age
                        Integer age = result.ageLower();
                        output.put("ageLower", age != null ? age : -1);

                        callbackContext.success(output);
                    } catch (Exception jsonEx) {
                        callbackContext.error("JSON Error: " + jsonEx.getMessage());
                    }
                });

                task.addOnFailureListener(e -> {
                    // -100 stays as the code when the failure is not an AgeSignalsException.
                    int errorCode = -100; // Default fallback
                    String errorMessage = e.getMessage();
                    
                    // Cast to the correct API-specific exception class
                    if (e instanceof AgeSignalsException) {
                        AgeSignalsException ageEx = (AgeSignalsException) e;
                        errorCode = ageEx.getErrorCode();
                    }

                    try {
                        JSONObject errorResponse = new JSONObject();
                        errorResponse.put("errorCode", errorCode);
                        errorResponse.put("message", errorMessage);
                        // A null message drops the message key, since JSONObject.put removes a key
                        // given null. If building the object throws, a plain string is sent
                        // instead.
                        callbackContext.error(errorResponse);
                    } catch (Exception ignored) {
                        callbackContext.error("API Error: " + errorMessage);
                    }
                });
            } catch (Exception fatalEx) {
                // Catches failures in creating the manager or starting the request, which happen
                // before any listener can answer.
                callbackContext.error("Manager Execution Failed: " + fatalEx.getMessage());
            }
        });
    }

    // Helper to map integer statuses to string names
    private String getStatusEnumString(Integer status) {
        // A null status and any value outside the listed constants still map to a string. An
        // unlisted value n becomes UNSUPPORTED_STATUS_n.
        if (status == null) return "NULL_OR_OUTSIDE_JURISDICTION";
        switch(status) {
            case AgeSignalsVerificationStatus.VERIFIED: return "VERIFIED";
            case AgeSignalsVerificationStatus.SUPERVISED: return "SUPERVISED";
            case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING: return "SUPERVISED_APPROVAL_PENDING";
            case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED: return "SUPERVISED_APPROVAL_DENIED";
            case AgeSignalsVerificationStatus.UNKNOWN: return "UNKNOWN";
            case AgeSignalsVerificationStatus.DECLARED: return "DECLARED";
            default: return "UNSUPPORTED_STATUS_" + status;
        }
    }

     /**
      * The Play Store age verification action is tried first, and the web account page opens only
      * if no activity handles that intent. The fallback launch sits outside the try, so an
      * exception from it propagates to execute.
      */
     private void startGooglePlayVerification() {
        try {
            Intent intent = new Intent("com.google.android.finsky.action.AGE_VERIFICATION");
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fallback to the Play Store web account page if the intent fails
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account"));
            cordova.getActivity().startActivity(fallbackIntent);
        }
    }
}
