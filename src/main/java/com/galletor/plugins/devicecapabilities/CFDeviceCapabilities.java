/*
 * Answers a Cordova request for a device profile by gathering Build constants, ActivityManager
 * memory figures, the OpenGL ES version and an emulator guess into one JSON object. execute sends
 * the single action to buildDeviceProfile, which calls the small private helpers and returns the
 * object through the callback. When the activity service is unavailable, the memory fields keep
 * the defaults of a fresh MemoryInfo, the memory class fields become JSON null, and the GL version
 * and low-RAM checks fall back on their own.
 */
package com.galletor.plugins.devicecapabilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFDeviceCapabilities extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Any other action returns false so Cordova treats it as unhandled. This action returns
        // true even after a JSON error, because the callback has already been answered.
        if ("getDeviceProfile".equals(action)) {
            try {
                callbackContext.success(buildDeviceProfile());
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }

        return false;
    }

    private JSONObject buildDeviceProfile() throws JSONException {
        Context context = this.cordova.getContext();
        // getSystemService may return null, so each later use of activityManager is guarded.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        // Without this call memoryInfo keeps its constructed field defaults, so the two RAM byte
        // counts would read 0 and lowMemoryNow false.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }

        JSONObject payload = new JSONObject();
        payload.put("platform", "android");
        payload.put("manufacturer", Build.MANUFACTURER);
        payload.put("brand", Build.BRAND);
        payload.put("model", Build.MODEL);
        payload.put("device", Build.DEVICE);
        payload.put("product", Build.PRODUCT);
        payload.put("board", Build.BOARD);
        payload.put("hardware", Build.HARDWARE);
        payload.put("cpuAbi", getPrimaryAbi());
        // Whenever this array is non-empty, its first entry is the value cpuAbi reports.
        payload.put("supportedAbis", new JSONArray(Build.SUPPORTED_ABIS));
        payload.put("androidRelease", Build.VERSION.RELEASE);
        payload.put("sdkInt", Build.VERSION.SDK_INT);
        payload.put("totalRamBytes", memoryInfo.totalMem);
        payload.put("availableRamBytes", memoryInfo.availMem);
        payload.put("lowMemoryNow", memoryInfo.lowMemory);
        payload.put("isLowRamDevice", isLowRamDevice(activityManager));
        // JSONObject.NULL keeps the key in the output with a null value, where a plain Java null
        // would drop the key.
        payload.put("memoryClassMb", activityManager != null ? activityManager.getMemoryClass() : JSONObject.NULL);
        payload.put("largeMemoryClassMb", activityManager != null ? activityManager.getLargeMemoryClass() : JSONObject.NULL);
        // getGlEsVersion can return a Java null, and JSONObject.put then removes the key, so
        // glEsVersion is absent from the payload instead of null.
        payload.put("glEsVersion", getGlEsVersion(activityManager));
        payload.put("isEmulator", isProbablyEmulator());

        return payload;
    }

    /**
     * Uses the older single CPU_ABI constant only when SUPPORTED_ABIS is null or empty.
     */
    private String getPrimaryAbi() {
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }

    /**
     * Returns null when either the service or its ConfigurationInfo is missing.
     */
    private String getGlEsVersion(ActivityManager activityManager) {
        if (activityManager == null) {
            return null;
        }

        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        if (configurationInfo == null) {
            return null;
        }

        return configurationInfo.getGlEsVersion();
    }

    private boolean isLowRamDevice(ActivityManager activityManager) {
        // The short-circuit keeps the call from running on a null manager and reports false
        // instead.
        return activityManager != null && activityManager.isLowRamDevice();
    }

    /**
     * Each null Build field becomes an empty string so the checks below need no null tests, and an
     * empty string matches none of them.
     */
    private boolean isProbablyEmulator() {
        String fingerprint = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        String device = Build.DEVICE != null ? Build.DEVICE : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT : "";

        // One match is enough, but the brand and device tests only count together, so a generic
        // brand alone does not mark an emulator. Fingerprint substrings are matched in lower case,
        // while the model and manufacturer checks are case-sensitive.
        return fingerprint.startsWith("generic")
            || fingerprint.toLowerCase().contains("emulator")
            || fingerprint.toLowerCase().contains("vbox")
            || model.contains("Emulator")
            || model.contains("Android SDK built for")
            || manufacturer.contains("Genymotion")
            || (brand.startsWith("generic") && device.startsWith("generic"))
            || "google_sdk".equals(product);
    }
}
