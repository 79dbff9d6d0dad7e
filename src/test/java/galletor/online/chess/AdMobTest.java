/*
 * Drives the AdMob plugin's actions through AppTestCase.call and checks what each callback
 * receives. It covers a banner placed over and removed from the web view, full-screen and rewarded
 * ads with the order of their events, and the consent flow that holds back and mutes the ads SDK.
 * Each test gets a fresh activity whose window is first made app-visible. Because the plugin
 * answers on the main looper, tests wait with Callback.await or idleUntil. Results are matched by
 * substrings of their JSON messages, so awaiting "\"result\":2" depends on the exact text the
 * plugin serializes.
 */
package galletor.online.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.galletor.plugins.admob.ExecuteContext;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** AdMobPlugin's ads and consent actions, through the ads and consent stand-ins. */
public class AdMobTest extends AppTestCase {

    /**
     * PluginResult.getStatus returns an int, so statuses are compared by enum ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /**
     * Robolectric adds the window without the window manager's app-visible flag, which a device
     * gives a started activity; the banner's layout transition only runs in a visible window.
     */
    @Before
    public void showWindow() throws Exception {
        // getViewRootImpl and dispatchAppVisibility are not in the public SDK, so they are reached
        // by reflection. The idle afterwards lets the looper handle the visibility change before
        // the test body runs.
        Object viewRoot = activity.getWindow().getDecorView().getViewRootImpl();
        viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
        idle();
    }

    /**
     * Every call goes to the "AdMobPlugin" service, and args is JSON array text such as "[0,0]".
     */
    private Callback ads(String action, String args) throws Exception {
        return call("AdMobPlugin", action, args);
    }

    /**
     * Depth-first search that returns the first AdView in the tree under view, or null. The loop
     * condition re-checks instanceof, so a view that is not a ViewGroup runs no iterations.
     */
    private static AdView findAdView(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdView found = findAdView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Parses the message as a JSON object, so it throws on results whose message is a plain
     * string.
     */
    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    @Test
    public void bannerShowsOverTheWebViewAndIsRemoved() throws Exception {
        ads("handleActions", "[]");
        // The first result is OK with keepCallback set, which keeps the same callback open for the
        // later shown and hidden events.
        Callback banner = ads("showBanner", "[0,0]");
        assertEquals(OK, banner.results.get(0).getStatus());
        assertTrue(banner.results.get(0).getKeepCallback());

        // Width is compared with screenWidthDp within a delta of 1, so a one-unit rounding
        // difference still passes.
        JSONObject shown = json(banner.await("\"result\":2"));
        JSONObject ad = shown.getJSONObject("ad");
        assertEquals(0, ad.getInt("x"));
        assertEquals(50, ad.getInt("height"));
        assertEquals(activity.getResources().getConfiguration().screenWidthDp, ad.getInt("width"), 1);
        AdView adView = findAdView(webView.getView());
        assertNotNull(adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("Ad", adView.getText().toString());

        ads("removeBanner", "[]");
        // Removal is signalled by an ERROR-status result that still keeps the callback, and the
        // AdView must be gone from the web view's tree.
        PluginResult hidden = banner.await("\"result\":3");
        assertEquals(PluginResult.Status.ERROR.ordinal(), hidden.getStatus());
        assertTrue(hidden.getKeepCallback());
        assertNull(findAdView(webView.getView()));

        // The result count is taken so that, after an orientation change, the test can show that
        // no banner is re-added and no new result is sent.
        int seen = banner.results.size();
        ads("orientationDidChange", "[]");
        idle();
        assertNull(findAdView(webView.getView()));
        assertEquals(seen, banner.results.size());
    }

    @Test
    public void networkWithoutClickEventsStartsTheAction() throws Exception {
        // With "AdMob" named in handleActions, showing the banner is expected to send a "result"
        // of 5 on the handleActions callback.
        Callback actions = ads("handleActions", "[\"AdMob\"]");
        ads("showBanner", "[0,0]").await("\"result\":2");
        assertEquals(5, json(actions.await("\"result\":5")).getInt("result"));
    }

    @Test
    public void fullScreenAd() throws Exception {
        // This callback is awaited only after a second prepare has answered "stillLoading" while
        // the first is in flight. After "loaded", one show succeeds and the next gets "notLoaded",
        // so a shown ad is not reused.
        Callback prepared = ads("prepareFullScreenAd", "[]");
        assertEquals("stillLoading", ads("prepareFullScreenAd", "[]").await().getStrMessage());
        assertEquals("loaded", prepared.await().getStrMessage());
        assertEquals("shown", ads("showFullScreenAd", "[]").await().getStrMessage());
        assertEquals("notLoaded", ads("showFullScreenAd", "[]").await().getStrMessage());
    }

    @Test
    public void rewardedVideoAndRewardedInterstitial() throws Exception {
        // Each pair is {action suffix, slot name}, and both kinds are expected to report events
        // under the onRewardedVideoAd… names.
        for (String[] kind : new String[][] {{"RewardedVideoAd", "FREE_SLOT"}, {"RewardedInterstitialAd", "INTERSTITIAL_GOLD"}}) {
            String slot = "[\"" + kind[1] + "\"]";
            Callback events = ads("init" + kind[0], slot);
            ads("prepare" + kind[0], slot);
            events.await("onRewardedVideoAdLoaded");
            ads("show" + kind[0], slot);
            // The trailing quote in "onRewarded\"" matches only the onRewarded action, not the
            // onRewardedVideoAd… messages that share its prefix.
            JSONObject reward = json(events.await("onRewarded\"")).getJSONObject("reward");
            assertEquals("Reward", reward.getString("type"));
            assertEquals(1, reward.getInt("amount"));
            events.await("onRewardedVideoAdClosed");
            // After closing, the slot loads again by itself. The test waits for the second Loaded
            // event, then requires exactly this sequence of actions with nothing else in between.
            idleUntil("the slot to load again", () -> events.results.stream()
                    .filter(r -> r.getMessage().contains("onRewardedVideoAdLoaded")).count() == 2);
            // The regex reduces each message to its "action" value; a message without one stays
            // whole and fails the list comparison.
            String[] order = events.results.stream().map(r -> r.getMessage().replaceAll(".*\"action\":\"(\\w+)\".*", "$1"))
                    .toArray(String[]::new);
            assertEquals(Arrays.asList("onRewardedVideoAdLoaded", "onRewardedVideoAdOpened", "onRewarded",
                    "onRewardedVideoAdClosed", "onRewardedVideoAdLoaded"), Arrays.asList(order));

            // A slot name the plugin does not know must fail to load with errorCode 1.
            Callback unknown = ads("init" + kind[0], "[\"NO_SUCH_SLOT\"]");
            ads("prepare" + kind[0], "[\"NO_SUCH_SLOT\"]");
            assertEquals(1, json(unknown.await("onRewardedVideoAdFailedToLoad")).getInt("errorCode"));
        }
        // Taken, with nothing to do.
        ads("onPause", "[\"FREE_SLOT\"]");
        ads("onResume", "[\"FREE_SLOT\"]");
    }

    @Test
    public void consentInitializesTheAdsSdkOnceAndMutesIt() throws Exception {
        // The unmuted state and the initialize count are set up as a baseline, and later counts
        // are compared against it rather than against zero.
        MobileAds.setAppMuted(false);
        int initializations = MobileAds.getInitializeCallsForTest();
        ads("setSoundMuted", "[true]");
        idle();
        // Consent is required and not given yet: no ads SDK.
        assertEquals(initializations, MobileAds.getInitializeCallsForTest());
        assertFalse(MobileAds.isAppMutedForTest());

        // Once the dialog reports consentStatus 3 and isEU, the earlier setSoundMuted(true) is
        // expected to take effect, which is why the test waits for a muted SDK.
        JSONObject dialog = json(ads("showConsentDialog", "[]").await());
        assertEquals(3, dialog.getInt("consentStatus"));
        assertTrue(dialog.getBoolean("isEU"));
        assertTrue(dialog.getBoolean("needConfirmAdFree"));
        idleUntil("the muted ads SDK", MobileAds::isAppMutedForTest);

        JSONObject privacy = json(ads("showPrivacyOptionsForm", "[]").await());
        assertEquals("REQUIRED", privacy.getString("privacyOptionsRequirementStatus"));
        assertTrue(privacy.getBoolean("needConfirmAdFree"));
        ads("getGDPRConsentStatus", "[]").await();
        // After the privacy form and another status query, the count is exactly one above the
        // baseline, so repeated consent actions do not initialize the SDK again.
        assertEquals(initializations + 1, MobileAds.getInitializeCallsForTest());

        ads("setSoundMuted", "[false]");
        // No idle is needed here, because unmuting acts at once while the SDK is running.
        assertFalse(MobileAds.isAppMutedForTest());

        // After resetConsent, the status query reports consentStatus 2 again.
        assertEquals(OK, ads("resetConsent", "[]").await().getStatus());
        assertEquals(2, json(ads("getGDPRConsentStatus", "[]").await()).getInt("consentStatus"));
    }

    @Test
    public void consentStatusFollowsTheStoredTcfData() throws Exception {
        // Writes the IAB TCF keys into default shared preferences, where getGDPRConsentStatus
        // reads them; each row's last column is the expected "status".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Every vendor character is '1'. The fourth case uses all but the last character and
        // expects 0, while the full string expects 2. A purpose string with '0' in third place
        // expects 1.
        char[] vendors = new char[755];
        Arrays.fill(vendors, '1');
        String[][] cases = {
                // gdprApplies, vendor consents, purpose consents, status
                {"0", "", "", "2"},
                {"1", new String(vendors), "1111111111", "2"},
                {"1", new String(vendors), "1101111111", "1"},
                {"1", new String(vendors, 0, 754), "1111111111", "0"},
        };
        for (String[] tcf : cases) {
            // commit writes synchronously, so the values are stored before the action reads them.
            prefs.edit().putInt("IABTCF_gdprApplies", Integer.parseInt(tcf[0]))
                    .putString("IABTCF_VendorConsents", tcf[1]).putString("IABTCF_PurposeConsents", tcf[2]).commit();
            JSONObject status = json(ads("getGDPRConsentStatus", "[]").await());
            assertEquals(Arrays.toString(tcf), Integer.parseInt(tcf[3]), status.getInt("status"));
            // In every case consentStatus stays 2 and needConfirmAdFree stays false, so only
            // "status" follows the TCF data.
            assertEquals(2, status.getInt("consentStatus"));
            assertFalse(status.getBoolean("needConfirmAdFree"));
        }

        // Built with a null callback because optConsentRequestParameters reads only the arguments;
        // the flag in the first array element must reach the built parameters.
        ExecuteContext underAge = new ExecuteContext(new JSONArray("[{\"tagForUnderAgeOfConsent\":true}]"), null);
        assertTrue(underAge.optConsentRequestParameters().isTagForUnderAgeOfConsent());
    }
}
