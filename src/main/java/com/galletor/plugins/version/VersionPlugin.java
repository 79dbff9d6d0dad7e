/*
 * Reports the installed app's version name and version code to JavaScript through Cordova. execute
 * answers synchronously for every action: getAppVersionName builds the result for
 * "getAppVersionName", and any other action gets INVALID_ACTION. The package data is looked up
 * through the static MainActivity instance.
 */
package com.galletor.plugins.version;

import android.content.pm.PackageManager;

import galletor.online.chess.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionPlugin extends CordovaPlugin {
    public final String GET_APP_VERSION_NAME = "getAppVersionName";

    public VersionPlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        PluginResult res = null;
        if (action.equals(GET_APP_VERSION_NAME)) {
            res = getAppVersionName();
        }
        if (res == null) {
            res = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        callbackContext.sendPluginResult(res);
        return true;
    }

    /**
     * Reads the app's version name and version code.
     *
     * @return an OK result with the version data, or an ERROR result
     */
    private PluginResult getAppVersionName() {
        // This initial value is replaced on both the success path and the error path below.
        PluginResult res = new PluginResult(PluginResult.Status.INVALID_ACTION);
        try {
            PackageManager pm = MainActivity.getInstance().getPackageManager();
            String versionName;
            int versionCode;
            try {
                versionName = pm.getPackageInfo(MainActivity.getInstance().getPackageName(), 0).versionName;
                versionCode = pm.getPackageInfo(MainActivity.getInstance().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Turns the checked exception into an unchecked one, which the outer Throwable
                // catch converts into an ERROR result.
                throw new AssertionError(); // package not found
            }
            JSONObject result = new JSONObject();
            result.put("versionName", versionName);
            result.put("versionCode", versionCode);
            res = new PluginResult(PluginResult.Status.OK, result);
            // No further results are sent for this call, so the callback is released.
            res.setKeepCallback(false); // remove callback
        } catch (Throwable e) {
            res = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }
        return res;
    }


}
