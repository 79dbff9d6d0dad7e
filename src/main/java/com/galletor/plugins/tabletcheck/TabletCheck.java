/*
 * Tells the Cordova caller whether the device is a tablet by reading the app's own boolean
 * resource is_tablet_device_type, sending 1 for true and 0 for false.
 */
package com.galletor.plugins.tabletcheck;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TabletCheck extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("isTabletDevice")) {
            Context context = this.cordova.getActivity().getApplicationContext();

            // Calling Resources.getBoolean() allows you to check config files to
            // determine if the application is running on a tablet
            int resourceId = context.getResources().getIdentifier("is_tablet_device_type", "bool", context.getPackageName());
            boolean isTabletDevice = context.getResources().getBoolean(resourceId);

            // The boolean is sent as the integer 1 or 0 through success.
            callbackContext.success(isTabletDevice ? 1 : 0);

            return true;
        }
        return false;
    }
}
