/*
 * Cordova plugin that reports the status bar and navigation bar sizes of the current activity
 * window to JavaScript. execute recognises one action and hands the callback to
 * getSystemBarHeights. That method reads the decor view's insets on the UI thread and answers
 * later with a JSON object of two pixel values, or with an error message.
 */
package com.galletor.plugins;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsetsPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("getSystemBarHeights")) {
            getSystemBarHeights(callbackContext);
            return true;
        }
        // Any other action name returns false, which Cordova treats as an unknown action.
        return false;
    }

    private void getSystemBarHeights(final CallbackContext callbackContext) {
        // Run on UI thread
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read the system bar insets of the decor view through WindowInsetsCompat
                    View view = cordova.getActivity().getWindow().getDecorView();
                    WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(view.getRootWindowInsets(), view);

                    // Only the top edge of the status bar inset and the bottom edge of the
                    // navigation bar inset are read, so a navigation bar docked on a side edge
                    // gives 0 here.
                    int statusBarHeight = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    int navigationBarHeight = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

                    // Return the heights as JSON
                    JSONObject result = new JSONObject();
                    result.put("statusBarHeight", statusBarHeight);
                    result.put("navigationBarHeight", navigationBarHeight);
                    callbackContext.success(result);
                } catch (Exception e) {
                    callbackContext.error("Error getting system bar heights: " + e.getMessage());
                }
            }
        });
    }
}
