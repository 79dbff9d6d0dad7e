/*
 * Runs InstallReferrerPlugin's getInstallReferrer action through the shared base's call helper
 * against the stub InstallReferrerClient, whose recorded referrer each test sets before the call.
 * One test records details and checks the fields of the OK result's JSON. The other records none
 * and checks the error text. Both then require zero open connections, so the plugin must close
 * what it opens on success and on failure alike.
 */
package galletor.online.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** InstallReferrerPlugin getInstallReferrer, answered by the Play Store stand-in. */
public class InstallReferrerTest extends AppTestCase {

    @Test
    public void referrerTheStoreRecorded() throws Exception {
        // The click and install-begin times differ by 42 seconds, so the assertions below fail if
        // the plugin swaps the two fields.
        InstallReferrerClient.setRecordedReferrerForTest(
                new ReferrerDetails("utm_source=chess_club&utm_medium=banner", 1765000000L, 1765000042L));
        PluginResult result = call("InstallReferrerPlugin", "getInstallReferrer", "[]").await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject referrer = new JSONObject(result.getMessage());
        assertEquals("utm_source=chess_club&utm_medium=banner", referrer.getString("referrerUrl"));
        assertEquals(1765000000L, referrer.getLong("referrerClickTimestampSeconds"));
        assertEquals(1765000042L, referrer.getLong("installBeginTimestampSeconds"));
        assertEquals(0, InstallReferrerClient.getOpenConnectionsForTest());
    }

    @Test
    public void noPlayStoreData() throws Exception {
        InstallReferrerClient.setRecordedReferrerForTest(null);
        PluginResult result = call("InstallReferrerPlugin", "getInstallReferrer", "[]").await();
        // getStatus gives an int, so each expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Feature not supported by Play Store on this device.", result.getStrMessage());
        assertEquals(0, InstallReferrerClient.getOpenConnectionsForTest());

        CallbackContext other = new Callback("other");
        // execute answers false for an action the plugin doesn't handle; getReferrer is close to
        // the real action name but is not it.
        assertFalse(plugin("InstallReferrerPlugin").execute("getReferrer", new JSONArray(), other));
    }
}
