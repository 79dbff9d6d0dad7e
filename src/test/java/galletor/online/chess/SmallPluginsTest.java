/*
 * Calls several small plugins through the shared base's call helper and checks the status and JSON
 * or text each result carries. Two tests use the large screen qualifier to flip the tablet check.
 * The age-signal tests depend on call order: setDebugMode must come before setFakeResult is
 * accepted. The final test reads the intent that startGooglePlayVerification started.
 */
package galletor.online.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** InsetsPlugin, NavModePlugin, TabletCheck, VersionPlugin, CFDeviceCapabilities and PlayAgeSignalsPlugin. */
public class SmallPluginsTest extends AppTestCase {

    /**
     * Statuses are compared by ordinal because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void systemBarHeights() throws Exception {
        PluginResult result = call("InsetsPlugin", "getSystemBarHeights", "[]").await();
        assertEquals(OK, result.getStatus());
        JSONObject heights = new JSONObject(result.getMessage());
        // Only non-negative heights are required, not exact pixel values.
        assertTrue(heights.getInt("statusBarHeight") >= 0 && heights.getInt("navigationBarHeight") >= 0);
    }

    @Test
    public void navigationMode() throws Exception {
        PluginResult result = call("NavModePlugin", "getNavigationMode", "[]").await();
        assertEquals(OK, result.getStatus());
        // parseInt is the assertion here: a message that isn't an integer throws
        // NumberFormatException and fails the test.
        Integer.parseInt(result.getMessage());
    }

    @Test
    public void phoneIsNoTablet() throws Exception {
        // The tablet answer is the string "0" or "1", not a JSON boolean.
        assertEquals("0", call("TabletCheck", "isTabletDevice", "[]").await().getMessage());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet() throws Exception {
        assertEquals("1", call("TabletCheck", "isTabletDevice", "[]").await().getMessage());
    }

    @Test
    public void appVersion() throws Exception {
        PluginResult result = call("VersionPlugin", "getAppVersionName", "[]").await();
        assertEquals(OK, result.getStatus());
        JSONObject version = new JSONObject(result.getMessage());
        assertEquals(BuildConfig.VERSION_NAME, version.getString("versionName"));
        assertEquals(BuildConfig.VERSION_CODE, version.getInt("versionCode"));

        // An action VersionPlugin doesn't know gives INVALID_ACTION, not ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("VersionPlugin", "getVersion", "[]").await().getStatus());
    }

    @Test
    public void deviceProfile() throws Exception {
        PluginResult result = call("CFDeviceCapabilities", "getDeviceProfile", "[]").await();
        assertEquals(OK, result.getStatus());
        JSONObject profile = new JSONObject(result.getMessage());
        assertEquals("android", profile.getString("platform"));
        // 35 matches the SDK level the Robolectric runs use; the total RAM is only checked to be
        // non-negative.
        assertEquals(35, profile.getInt("sdkInt"));
        assertTrue(profile.getLong("totalRamBytes") >= 0);
    }

    @Test
    public void ageSignalsFromTheFakeManagerInDebugMode() throws Exception {
        // The arguments are the age lower bound 16 and status value 0. Before setDebugMode the
        // plugin refuses them, which the first assertion proves.
        PluginResult refused = call("PlayAgeSignalsPlugin", "setFakeResult", "[16, 0]").await();
        assertEquals(ERROR, refused.getStatus());
        assertEquals("Enable debug mode first.", refused.getStrMessage());

        call("PlayAgeSignalsPlugin", "setDebugMode", "[true]").await();
        // Once debug mode is on, the same arguments are accepted. getAgeSignals then answers them:
        // status value 0 comes back as VERIFIED with ageLower 16.
        assertEquals(OK, call("PlayAgeSignalsPlugin", "setFakeResult", "[16, 0]").await().getStatus());
        PluginResult result = call("PlayAgeSignalsPlugin", "getAgeSignals", "[]").await();
        assertEquals(OK, result.getStatus());
        JSONObject signals = new JSONObject(result.getMessage());
        assertEquals("VERIFIED", signals.getString("statusEnum"));
        assertEquals(0, signals.getInt("statusValue"));
        assertEquals(16, signals.getInt("ageLower"));
    }

    @Test
    public void ageSignalsOutsideDebugModeAnswerThePlayError() throws Exception {
        PluginResult result = call("PlayAgeSignalsPlugin", "getAgeSignals", "[]").await();
        assertEquals(ERROR, result.getStatus());
        // The Play API's own error code, not the plugin's fallback -100.
        assertEquals(-2, new JSONObject(result.getMessage()).getInt("errorCode"));
    }

    @Test
    public void googlePlayVerificationOpensThePlayStore() throws Exception {
        // The call answers OK at once; the proof of what it did is the started intent, which must
        // carry the age-verification action and be aimed at the Play Store package.
        assertEquals(OK, call("PlayAgeSignalsPlugin", "startGooglePlayVerification", "[]").await().getStatus());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.finsky.action.AGE_VERIFICATION", started.getAction());
        assertEquals("com.android.vending", started.getPackage());
    }
}
