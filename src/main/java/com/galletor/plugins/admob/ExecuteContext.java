package com.galletor.plugins.admob;

import android.app.Activity;

import com.google.android.ump.ConsentRequestParameters;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One plugin action: its arguments and the callback that receives its result.
 */
public class ExecuteContext {

    // The activity consent is requested for, set when the plugin starts.
    private static Activity activity;

    private final JSONArray args;
    public final CallbackContext callbackContext;

    public ExecuteContext(JSONArray args, CallbackContext callbackContext) {
        this.args = args;
        this.callbackContext = callbackContext;
    }

    public static void setActivity(Activity activity) {
        ExecuteContext.activity = activity;
    }

    /**
     * The consent request parameters; the first argument object may give "tagForUnderAgeOfConsent".
     */
    public ConsentRequestParameters optConsentRequestParameters() {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        JSONObject options = args.optJSONObject(0);
        if (options != null && options.has("tagForUnderAgeOfConsent")) {
            builder.setTagForUnderAgeOfConsent(options.optBoolean("tagForUnderAgeOfConsent"));
        }
        return builder.build();
    }
}
