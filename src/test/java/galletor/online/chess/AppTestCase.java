package galletor.online.chess;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Android does and calls its plugins as Cordova's bridge does: the plugin
 * that config.xml registered, its execute, and a callback that records what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView webView;

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = appView(activity);
    }

    protected static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    protected CordovaPlugin plugin(String service) {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        assertNotNull("plugin " + service, plugin);
        return plugin;
    }

    /** Calls the action, asserts that the plugin took it, and returns the callback. */
    protected Callback call(String service, String action, String jsonArgs) throws Exception {
        Callback callback = new Callback(service + "." + action);
        assertTrue(service + "." + action + " handled", plugin(service).execute(action, new JSONArray(jsonArgs), callback));
        return callback;
    }

    /**
     * Runs the main looper (where the plugins answer) until the condition holds, its clock going
     * along with the real one.
     */
    protected static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every result a plugin sends instead of handing it to the web view. */
    protected class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Callback(String callbackId) {
            super(callbackId, webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult await() throws InterruptedException {
            idleUntil(getCallbackId(), () -> !results.isEmpty());
            return results.get(results.size() - 1);
        }

        /** Waits for the first result whose message contains the text. */
        public PluginResult await(String text) throws InterruptedException {
            idleUntil(text + " on " + getCallbackId(), () -> find(text) != null);
            return find(text);
        }

        public PluginResult find(String text) {
            for (PluginResult result : results) {
                if (result.getMessage().contains(text)) {
                    return result;
                }
            }
            return null;
        }
    }
}
