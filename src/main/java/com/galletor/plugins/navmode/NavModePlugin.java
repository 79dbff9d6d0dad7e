/*
 * Reports the system navigation mode to the Cordova caller as an integer. It reads the framework
 * integer resource config_navBarInteractionMode when it exists, otherwise the navigation_mode
 * secure setting, and returns -1 when that setting is absent.
 */
package com.galletor.plugins.navmode;

import android.content.Context;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NavModePlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getNavigationMode")) {
            getNavigationMode(callbackContext);
            return true;
        }
        return false;
    }

    private void getNavigationMode(CallbackContext callbackContext) {
        Context context = cordova.getActivity().getApplicationContext();
        try {
            int result;
            // getIdentifier returns 0 when the name is not found, which sends control to the
            // settings lookup.
            int resourceId = context.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (resourceId > 0) {
                result = context.getResources().getInteger(resourceId);
            } else {
                // Fall back to the Settings.Secure key
                result = Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", -1);
            }

            callbackContext.success(result);
        } catch (Exception e) {
            callbackContext.error("Failed to read navigation mode: " + e.getMessage());
        }
    }
}
