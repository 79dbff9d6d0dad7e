/*
 * Bridges JavaScript calls from a Cordova web view to the Google Mobile Ads and User Messaging
 * Platform SDKs, covering banners, interstitials, rewarded ads, rewarded interstitials and
 * consent. execute maps each action name to a method, and most methods post their view and SDK
 * work to the UI thread. Results return through Cordova callbacks, and many are sent with
 * keepCallback so one JavaScript callback receives a stream of later events. The banner, the
 * interstitial, the rewarded ad maps keyed by ad unit id and the callback map keyed by video id
 * are shared between the actions and the asynchronous SDK callbacks. The SDK is initialized at
 * most once, and only after a consent update reports that ads may be requested. Rewarded events
 * are delivered to the callback stored by the matching init action for the same video id.
 */
package com.galletor.plugins.admob;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import galletor.online.chess.MainActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova runs execute off the UI thread, so every step that touches views or shows an ad is
 * posted with runOnUiThread; fields written there are also read by the action methods.
 */
public class AdMobPlugin extends CordovaPlugin {

    /**
     * Consent levels returned by getAdsConsentType and reported as "status" by sendConsentResult;
     * UNKNOWN also decides whether needConfirmAdFree can be true.
     */
    final int UNKNOWN = 0;
    final int NON_PERSONALIZED = 1;
    final int PERSONALIZED = 2;

    /**
     * Action names compared with equals against the action string that execute receives from
     * JavaScript.
     */
    private static final String ACTION_PREPARE_REWARDED_VIDEO_AD = "prepareRewardedVideoAd";
    private static final String ACTION_INIT_REWARDED_VIDEO_AD = "initRewardedVideoAd";
    private static final String ACTION_SHOW_REWARDED_VIDEO_AD = "showRewardedVideoAd";
    // REWARDED_INTERSTITIAL
    private static final String ACTION_INIT_REWARDED_INTERSTITIAL_AD = "initRewardedInterstitialAd";
    private static final String ACTION_PREPARE_REWARDED_INTERSTITIAL_AD = "prepareRewardedInterstitialAd";
    private static final String ACTION_SHOW_REWARDED_INTERSTITIAL_AD = "showRewardedInterstitialAd";

    private static final String ACTION_PREPARE_FULL_SCREEN_AD = "prepareFullScreenAd";
    private static final String ACTION_SHOW_FULL_SCREEN_AD = "showFullScreenAd";
    private static final String ACTION_HANDLE_ACTIONS = "handleActions";
    private static final String ACTION_SHOW_BANNER = "showBanner";
    private static final String ACTION_REMOVE_BANNER = "removeBanner";
    private static final String ACTION_ON_PAUSE = "onPause";
    private static final String ACTION_ON_RESUME = "onResume";
    private static final String ACTION_SET_SOUND_MUTED = "setSoundMuted";
    private static final String ACTION_ORIENTATION_DID_CHANGE = "orientationDidChange";

    private static final String ACTION_GET_GDPR_CONSENT_STATUS = "getGDPRConsentStatus";
    private static final String ACTION_SHOW_CONSENT_DIALOG = "showConsentDialog";
    private static final String ACTION_RESET_CONSENT = "resetConsent";

    private static final String ACTION_SHOW_PRIVACY_OPTIONS_FORM = "showPrivacyOptionsForm";

    private static final String DEFAULT_APP_ID = "YOUR_ADMOB_APP_ID";
    /**
     * Interstitial unit id that prepareFullScreenAdInner uses when isTesting is false.
     */
    private static final String DEFAULT_INTERSTITIAL_PUBLISHER_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Banner unit id that showBanner always passes to createBannerView.
     */
    private static final String DEFAULT_AD_PUBLISHER_ID = "YOUR_BANNER_AD_UNIT_ID";

    /**
     * Unit id that getSlotIdForVideoId returns for the FREE_SLOT video id when isTesting is false.
     */
    private static final String REWARDED_VIDEO_ID_FREE_SLOT = "YOUR_REWARDED_VIDEO_AD_UNIT_ID";
    // This is a test video ads
    private static final String REWARDED_VIDEO_TEST = "ca-app-pub-3940256099942544/5224354917";
    /**
     * Unit id that getSlotIdForVideoId returns for the INTERSTITIAL_GOLD video id when isTesting
     * is false; the next two ids are its test counterparts for rewarded interstitials and plain
     * interstitials.
     */
    private static final String REWARDED_INTERSTITIAL_GOLD = "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID";
    private static final String REWARDED_INTERSTITIAL_TEST = "ca-app-pub-3940256099942544/5354046379";
    private static final String INTERSTITIAL_TEST = "ca-app-pub-3940256099942544/1033173712";

    /**
     * The one banner view. createBannerView creates it, removeBanner destroys it and sets it to
     * null, and a null value means no banner exists.
     */
    private AdView adView;
    /**
     * Set when an interstitial load succeeds and cleared when that ad is shown, dismissed or fails
     * to show, so one loaded ad is shown at most once.
     */
    private InterstitialAd interstitialAd;

    // Written both by the actions and by the load and show callbacks on the UI thread.
    private Map<String, RewardedAd> rewardedVideoAds = Collections.synchronizedMap(new HashMap<String, RewardedAd>());
    /**
     * Loaded rewarded interstitials keyed by ad unit id. A null value means the slot is loading,
     * was used, or failed.
     */
    private Map<String, RewardedInterstitialAd> rewardedInterstitialAds = Collections.synchronizedMap(new HashMap<String, RewardedInterstitialAd>());
    /**
     * Callbacks keyed by video id, not by unit id. Both init actions write here, so a rewarded
     * video and a rewarded interstitial that use the same id overwrite each other's callback. It
     * is a plain HashMap.
     */
    private HashMap<String, CallbackContext> rewardedVideoCallbackContexts = new HashMap<String, CallbackContext>();
    /**
     * Parent of the web view, used only when the banner does not overlap and is inserted beside
     * the web view.
     */
    private ViewGroup parentView;
    /**
     * Class name fragments from handleActions. A banner whose mediation adapter class name
     * contains any of them is treated as not reporting click events.
     */
    private ArrayList<String> mediationNetworksWithoutClickEvents = null;
    /**
     * Receives banner action start and end events from callBannerAction. It is set only by
     * handleActions.
     */
    private CallbackContext actionCallback = null;
    /**
     * Callback of the latest showBanner call. callBannerChanged delivers banner events only to
     * this callback.
     */
    private CallbackContext lastBannerCallbackContext = null;
    private AdMobAdsListener bannerListener;
    /**
     * Full-size RelativeLayout placed over the web view to hold the banner in overlap mode. It is
     * created on the first show and reused afterwards.
     */
    private RelativeLayout adViewLayout = null;
    private OrientationEventListener orientationListener;

    private boolean isBannerRequested = false;
    /**
     * Tracks whether the banner is currently shown, so executeShowBannerAd can skip a request for
     * the state that is already in place.
     */
    private boolean isBannerVisible = false;
    /**
     * True between a banner click and onAdClosed. While true, callBannerAction suppresses end
     * events that do not come from onAdClosed.
     */
    private boolean bannerWasClicked = false;
    /**
     * False when the loaded banner's adapter matched a network in
     * mediationNetworksWithoutClickEvents. End events from callBannerAction are then suppressed.
     */
    private boolean clickEventWorking = true;
    /**
     * Last action event sent, used to drop repeats. It starts as RESULT_ACTION_END, so a first end
     * event is never sent.
     */
    private int lastBannerCalledAction = ActionResultEnum.RESULT_ACTION_END.getIntValue();

    /**
     * True while an interstitial load cycle, retries included, is running. showFullScreenAd clears
     * it, so the next failure in that cycle reports failure instead of retrying.
     */
    private boolean isInterstitialRequested = false;
    /**
     * Counts load attempts in the current interstitial cycle. It sets the retry delay and caps the
     * cycle at 20 attempts.
     */
    private int interstitialRequestsCounter = 0;
    private AdSize adSize = AdSize.SMART_BANNER;
    /**
     * Last portrait or landscape value seen. orientationWillChange compares it with the current
     * value to detect a real rotation.
     */
    private int screenOrientation = 0;
    /**
     * Selects test unit ids in getSlotIdForVideoId and prepareFullScreenAdInner.
     */
    private boolean isTesting = false;
    /**
     * Set by execute for showBanner and cleared for removeBanner. The showBanner method returns
     * ERROR while it is false, which also stops orientationDidChange from rebuilding the banner.
     */
    private boolean showBanner = false;

    /**
     * Guards MobileAds.initialize. initialize, showPrivacyOptionsForm, loadAndShowConsentDialog
     * and getGDPRConsentStatus can each call initializeMobileAdsSdk.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Non-null once SDK initialization has completed. setSoundMuted uses it to decide whether the
     * mute state can be applied at once.
     */
    private InitializationStatus initializationStatus = null;

    /**
     * Mute state kept so a value set before initialization completes is applied in the completion
     * callback.
     */
    private boolean soundMuted = false;

    /**
     * Placement flags read by executeShowBannerAd: top or bottom, overlay on the web view or
     * insertion beside it, and whether margins come from the visible window frame.
     */
    boolean isBannerAtTop = false;
    private boolean isBannerOverlap = true;
    private boolean isOffsetStatusBar = false;

    /**
     * Starts the orientation listener, gives the activity to ExecuteContext, and asks UMP for a
     * consent update at startup. If the update succeeds and ads may be requested, the SDK is
     * initialized. A failed update is ignored here, so the SDK stays uninitialized until a later
     * consent action succeeds.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d("adsPlugin", "addplugin initialize");

        // The listener is disabled while the app is paused and enabled again when it resumes.
        // Every sensor tick calls orientationWillChange.
        orientationListener = new OrientationEventListener(cordova.getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                orientationWillChange(orientation);
            }
        };
        orientationListener.enable();

        // The activity is handed to ExecuteContext before the first ExecuteContext is built on the
        // next line.
        ExecuteContext.setActivity(this.cordova.getActivity());
        // Built from an empty argument array and a null callback, because no JavaScript call is in
        // progress at startup.
        ConsentRequestParameters params = new ExecuteContext(new JSONArray(), null).optConsentRequestParameters();
        ConsentInformation consentInformation = getConsentInformation();
        consentInformation.requestConsentInfoUpdate(
            cordova.getActivity(),
            params,
            () -> {
                if (consentInformation.canRequestAds()) {
                    initializeMobileAdsSdk();
                }
            },
            formError -> {
                // Consent gathering failed.
            });
    }

    /**
     * Cordova lifecycle hooks that stop and restart sensor delivery. The onPause and onResume
     * overloads taking a callback are separate JavaScript actions.
     */
    @Override
    public void onPause(boolean multitasking) {
        orientationListener.disable();
    }

    @Override
    public void onResume(boolean multitasking) {
        orientationListener.enable();
    }

    /**
     * getAndSet returns the previous value, so only the first caller reaches MobileAds.initialize
     * and every later call returns at once.
     */
    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this.cordova.getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Recording the status marks initialization as complete for setSoundMuted.
                AdMobPlugin.this.initializationStatus = initializationStatus;
                // Applies any mute state recorded before initialization finished.
                MobileAds.setAppMuted(soundMuted);
            }
        });
    }

    /**
     * Returns false for an unknown action so Cordova reports it as unhandled, and true otherwise.
     * Only the showBanner action gets a result sent here; every other method sends its own
     * results, often later from SDK callbacks. A missing argument makes args.getString or getInt
     * throw JSONException out of this method.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        PluginResult result = null;

        if (ACTION_HANDLE_ACTIONS.equals(action)) {
            // Each argument is one class name fragment. Sending no arguments stores an empty list,
            // which marks every network as reporting click events.
            ArrayList<String> mediationNetworksWithoutClickEvents = new ArrayList<String>();

            for (int i = 0; i < args.length(); i++) {
                mediationNetworksWithoutClickEvents.add(args.getString(i));
            }
            handleActions(callbackContext, mediationNetworksWithoutClickEvents);

        } else if (ACTION_SHOW_BANNER.equals(action)) {
            // Overlap and top bar offset arguments are required but not used.
            args.getInt(0);
            args.getInt(1);

            // The flag is set before the call, so showBanner reached from here never returns
            // ERROR.
            showBanner = true;
            result = showBanner(callbackContext);

        } else if (ACTION_REMOVE_BANNER.equals(action)) {
            showBanner = false;
            // The hide event goes to the callback registered by the last showBanner, not to this
            // action's callback, which receives no result.
            result = removeBanner(lastBannerCallbackContext);

        } else if (ACTION_PREPARE_FULL_SCREEN_AD.equals(action)) {
            prepareFullScreenAd(callbackContext);
        } else if (ACTION_SHOW_FULL_SCREEN_AD.equals(action)) {
            showFullScreenAd(callbackContext);

        } else if (ACTION_INIT_REWARDED_VIDEO_AD.equals(action)) {
            // The video id keys rewardedVideoCallbackContexts, and getSlotIdForVideoId turns it
            // into the ad unit id to load.
            String videoId = args.getString(0);
            initRewardedVideoAd(callbackContext, videoId);
        } else if (ACTION_PREPARE_REWARDED_VIDEO_AD.equals(action)) {
            String videoId = args.getString(0);
            prepareRewardedVideoAd(callbackContext, videoId);
        } else if (ACTION_SHOW_REWARDED_VIDEO_AD.equals(action)) {
            String videoId = args.getString(0);
            showRewardedVideoAd(callbackContext, videoId);

        } else if (ACTION_INIT_REWARDED_INTERSTITIAL_AD.equals(action)) {
            String videoId = args.getString(0);
            initRewardedInterstitialAd(callbackContext, videoId);
        } else if (ACTION_PREPARE_REWARDED_INTERSTITIAL_AD.equals(action)) {
            String videoId = args.getString(0);
            prepareRewardedInterstitialAd(callbackContext, videoId);
        } else if (ACTION_SHOW_REWARDED_INTERSTITIAL_AD.equals(action)) {
            String videoId = args.getString(0);
            showRewardedInterstitialAd(callbackContext, videoId);

        } else if (ACTION_ON_PAUSE.equals(action)) {
            String videoId = args.getString(0);
            onPause(callbackContext, videoId);
        } else if (ACTION_ON_RESUME.equals(action)) {
            String videoId = args.getString(0);
            onResume(callbackContext, videoId);

        } else if (ACTION_SET_SOUND_MUTED.equals(action)) {
            // A missing or non-boolean first argument throws JSONException here.
            setSoundMuted(callbackContext, args.getBoolean(0));
        } else if (ACTION_ORIENTATION_DID_CHANGE.equals(action)) {
            orientationDidChange(callbackContext);
        } else if (ACTION_GET_GDPR_CONSENT_STATUS.equals(action)) {
            getGDPRConsentStatus(args, callbackContext);
        } else if (ACTION_SHOW_CONSENT_DIALOG.equals(action)) {
            loadAndShowConsentDialog(callbackContext, true);
        } else if (ACTION_RESET_CONSENT.equals(action)) {
            resetConsent(callbackContext);
        } else if (ACTION_SHOW_PRIVACY_OPTIONS_FORM.equals(action)) {
            showPrivacyOptionsForm(callbackContext);

        } else {
            return false;
        }

        // Only showBanner returns a non-null result. removeBanner returns null and sends its event
        // itself from the UI thread.
        if (result != null)
            callbackContext.sendPluginResult(result);

        return true;
    }

    /**
     * Each call replaces both the action callback and the network list, so only the latest
     * handleActions callback receives start and end events.
     */
    private void handleActions(CallbackContext actionCallback, ArrayList<String> mediationNetworksWithoutClickEvents) {
        this.actionCallback = actionCallback;

        this.mediationNetworksWithoutClickEvents = mediationNetworksWithoutClickEvents;
    }

    /**
     * Records the orientation for orientationWillChange, makes this callback the banner callback,
     * and rebuilds the banner on the UI thread. The OK result returned here only acknowledges the
     * request. Show, hide and rotate events arrive later on the same callback through
     * callBannerChanged once the banner is loaded and displayed.
     */
    public PluginResult showBanner(final CallbackContext callbackContext) {
        Log.d("showBanner", "called");

        if (!showBanner) {
            return new PluginResult(PluginResult.Status.ERROR);
        }

        screenOrientation = getScreenOrientation();

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        // keepCallback keeps the JavaScript callback registered so later banner events can reach
        // it.
        pluginResult.setKeepCallback(true);

        this.lastBannerCallbackContext = callbackContext;

        // A new listener is created for each call and bound to this callback, so events from the
        // replaced banner cannot use the new callback.
        final AdMobAdsListener listener = bannerListener = new AdMobAdsListener(callbackContext, this);

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBannerRequested = true;

                // Passing true for keepCurrentRequests makes createBannerView destroy any existing
                // banner and start with a new view.
                createBannerView(DEFAULT_AD_PUBLISHER_ID, listener, true);

            }
        });

        return pluginResult;
    }

    /**
     * Reuses or replaces adView, detaches it from any parent, marks it not visible and starts a
     * load. An existing view is replaced when keepCurrentRequests is true or its unit id differs
     * from publisherId. Otherwise the same view is loaded again.
     */
    private void createBannerView(final String publisherId, AdMobAdsListener listener, boolean keepCurrentRequests) {

        AdRequest adRequest = buildAdRequest();

        if (adRequest == null)
            return;

        Log.d("createBannerView:", "called");

        if (adView != null) {
            // When keepCurrentRequests is true the || short-circuits, so getAdUnitId is not read.
            if (keepCurrentRequests || !adView.getAdUnitId().equals(publisherId)) {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                // destroy releases the old view's ad resources before the reference is dropped.
                adView.destroy();
                adView = null;
            }
        }

        if (adView == null) {
            adView = new AdView(cordova.getActivity());
            adView.setAdSize(adSize);
            adView.setAdUnitId(publisherId);
            adView.setAdListener(listener);
            // The view stays GONE until executeShowBannerAd makes it visible after a load.
            adView.setVisibility(View.GONE);

            // A tap on the view is reported through onAdOpened as an action start.
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("adsPlugin", "OnClickListener - clicked");

                    onAdOpened();
                }
            });

        }

        // A reused view may still be attached, and it must have no parent before
        // executeShowBannerAd adds it to a new container.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        // Setting false here keeps the later executeShowBannerAd(true) from hitting its early
        // return.
        isBannerVisible = false;
        adView.loadAd(adRequest);

    }

    /**
     * A default request with no extras. Every load in this class goes through here.
     */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Returns an ERROR result at once if no banner exists. Otherwise it returns null and shows or
     * hides on the UI thread. In overlap mode the banner goes into adViewLayout above the web
     * view; otherwise it is inserted into the web view's parent. When rotation is true, the event
     * sent is ROTATE instead of SHOW or HIDE.
     */
    public PluginResult executeShowBannerAd(final boolean show, final boolean animate, final CallbackContext callbackContext, final boolean rotation) {

        if (adView == null)
            return new PluginResult(PluginResult.Status.ERROR, "adView is null, call createBannerView first.");

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            /**
             * Shows or hides the banner, optionally animating its appearance.
             */
            @Override
            public void run() {
                // No event is sent in this case, so a repeated show or hide is silent.
                if (show == isBannerVisible) {
                    // These are already in the correct state
                    return;
                }

                if (show) {
                    // The view is detached again because it may have been moved between containers
                    // since createBannerView ran.
                    if (adView.getParent() != null) {

                        ((ViewGroup) adView.getParent()).removeView(adView);

                    }

                    if (isBannerOverlap) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        // Margins come from the window's visible frame instead of alignment rules.
                        if (isOffsetStatusBar) {
                            Rect rectangle = new Rect();
                            Window window = cordova.getActivity().getWindow();

                            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

                            if (isBannerAtTop) {
                                // The top margin is the content view's top only when the visible
                                // frame starts at 0. For example, rectangle.top 0 and a content
                                // top of 63 give a margin of 63; rectangle.top 24 gives a margin
                                // of 0.
                                params.topMargin = rectangle.top == 0 ?
                                    window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - rectangle.top : 0;
                            } else {
                                // The bottom margin is taken only when the frame's top is above 0.
                                // For example, a content bottom of 1920 and a frame bottom of 1794
                                // give a margin of 126.
                                params.bottomMargin = rectangle.top > 0 ?
                                    window.findViewById(Window.ID_ANDROID_CONTENT).getBottom() - rectangle.bottom : 0;
                            }
                        } else {
                            // Without the offset, the banner is pinned to the layout's top or
                            // bottom edge by an alignment rule.
                            if (isBannerAtTop) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        }

                        // The layout fills the web view and is added to it once. Later shows reuse
                        // it.
                        if (adViewLayout == null) {
                            adViewLayout = new RelativeLayout(AdMobPlugin.this.cordova.getActivity());

                            RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            );

                            ((ViewGroup) AdMobPlugin.this.webView.getView()).addView(adViewLayout, adViewLayoutParams);
                        }

                        // With animation, the LayoutTransition animates the addView below, and the
                        // event is sent from endTransition instead of right away.
                        if (animate) {
                            // Create a banner ad animation
                            LayoutTransition layoutTransitionIn = new LayoutTransition();

                            // The appearance animation lasts 250 ms.
                            layoutTransitionIn.setDuration(250);
                            layoutTransitionIn.addTransitionListener(new LayoutTransition.TransitionListener() {
                                @Override
                                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                }

                                @Override
                                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                                    // Set the layoutTransition back to null so that the next calls to layout
                                    // function normally and resize the webview properly.
                                    adViewLayout.setLayoutTransition(null);


                                    // The event is sent only after the animation ends, so
                                    // JavaScript receives it once the banner is in place.
                                    int event = rotation ? ActionResultEnum.ROTATE.getIntValue() : ActionResultEnum.RESULT_SHOW.getIntValue();
                                    callBannerChanged(event, callbackContext);
                                }
                            });
                            adViewLayout.setLayoutTransition(layoutTransitionIn);
                        }

                        // The view is added after the transition is installed, so this addition is
                        // the one that gets animated.
                        adViewLayout.addView(adView, params);
                        adView.setVisibility(View.VISIBLE);
                        isBannerVisible = true;

                        // bringToFront keeps the banner layout drawn above the web view.
                        adViewLayout.bringToFront();
                    } else {
                        // Without overlap, the banner becomes a sibling of the web view. Index 0
                        // puts it before the web view in child order; otherwise it is appended
                        // after.
                        parentView = (ViewGroup) webView.getView().getParent();
                        if (isBannerAtTop) {
                            parentView.addView(adView, 0);
                        } else {
                            parentView.addView(adView);
                        }
                        parentView.bringToFront();
                        parentView.requestLayout();

                        adView.setVisibility(View.VISIBLE);
                        isBannerVisible = true;
                    }

                    // Shows without animation send their event at once. Animated shows send it
                    // from endTransition.
                    if (!animate){
                        int event = rotation ? ActionResultEnum.ROTATE.getIntValue() : ActionResultEnum.RESULT_SHOW.getIntValue();
                        callBannerChanged(event, callbackContext);
                    }
                } else {
                    // Hiding keeps the view attached and only sets it GONE, so a later show
                    // detaches it and adds it again.
                    adView.setVisibility(View.GONE);
                    isBannerVisible = false;
                    int event = rotation ? ActionResultEnum.ROTATE.getIntValue() : ActionResultEnum.RESULT_HIDE.getIntValue();
                    callBannerChanged(event, callbackContext);
                }
            }
        });

        // null tells the caller that there is no immediate result. Events go out from the UI
        // thread through callBannerChanged.
        return null;
    }

    /**
     * Sends an event only when both contexts are non-null and their callback ids compare equal
     * under !=, a test that passing lastBannerCallbackContext itself always passes.
     * removeBanner(null) and stale callbacks therefore send nothing. RESULT_SHOW goes out as OK
     * with the banner frame. HIDE and ROTATE go out with ERROR status and only the result code.
     */
    private void callBannerChanged(int event, CallbackContext callbackContext) {
        if (lastBannerCallbackContext == null
            || callbackContext == null
            || lastBannerCallbackContext.getCallbackId() != callbackContext.getCallbackId() || callbackContext == null) {
            return;
        }

        if (event == ActionResultEnum.RESULT_SHOW.getIntValue()) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", event);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                cordova.getActivity().
                    getWindowManager().
                    getDefaultDisplay().
                    getMetrics(displayMetrics);
                // The frame is reported in density-independent units from SMART_BANNER's pixel
                // size, not from the adSize field. For example, 1080 px wide and 150 px high at
                // density 3.0 give width 360 and height 50. x and y are always 0.
                float density = displayMetrics.density;
                int width = (int) (AdSize.SMART_BANNER.getWidthInPixels(cordova.getActivity()) / density);
                int height = (int) (AdSize.SMART_BANNER.getHeightInPixels(cordova.getActivity()) / density);

                JSONObject adJson = new JSONObject();
                adJson.put("x", 0);
                adJson.put("y", 0);
                adJson.put("width", width);
                adJson.put("height", height);
                json.put("ad", adJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
            resultPluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(resultPluginResult);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("result", event);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Non-show events use the error channel with keepCallback, so the JavaScript callback
            // stays registered for later events.
            PluginResult resultPluginResult = new PluginResult(PluginResult.Status.ERROR, json);
            resultPluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(resultPluginResult);
        }
    }

    /**
     * Shows the loaded banner with animation, then checks its mediation adapter against the
     * configured networks. If one matches, clickEventWorking becomes false and an action start is
     * sent right away. Otherwise callBannerAction(false) runs. With no earlier click, that end
     * event matches the initial RESULT_ACTION_END and is dropped.
     */
    public void onBannerAdLoaded(CallbackContext bannerCallbackContext) {
        if (adView == null)
            return;

        executeShowBannerAd(true, true, bannerCallbackContext, false);

        boolean eventsWork = true;

        // Any fragment found in the adapter class name marks the banner as not reporting click
        // events; later matches change nothing.
        for(String network: mediationNetworksWithoutClickEvents){
            if(adView.getResponseInfo().getMediationAdapterClassName().contains(network))
                eventsWork = false;
        }

        clickEventWorking = eventsWork;
        callBannerAction(!eventsWork);
    }

    /**
     * On the UI thread, detaches and destroys the banner, sets adView to null and clears the
     * visibility and request flags. The hide event is sent only if callbackContext passes
     * callBannerChanged's filter. The showBanner flag is left to execute. Returns null, so execute
     * sends nothing of its own.
     */
    public PluginResult removeBanner(final CallbackContext callbackContext) {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // With no banner, only the flags are reset and the hide event is attempted.
                if (adView != null) {
                    ViewGroup parentView = (ViewGroup) adView.getParent();

                    if(parentView != null){
                        parentView.removeView(adView);
                    }

                    adView.destroy();
                    adView = null;
                }

                isBannerVisible = false;
                isBannerRequested = false;

                callBannerChanged(ActionResultEnum.RESULT_HIDE.getIntValue(), callbackContext);
            }
        });

        return null;
    }

    /**
     * Resets the attempt counter on every call, so calling this during a retry cycle gives that
     * cycle a fresh budget of 20 attempts. While a cycle runs, it answers at once with
     * "alreadyLoaded" if an ad is held or "stillLoading" otherwise, and starts no second load.
     * Otherwise it starts a cycle; an ad that is already held is replaced when the new load
     * succeeds.
     */
    private void prepareFullScreenAd(final CallbackContext callbackContext) {
        interstitialRequestsCounter = 0;

        if (isInterstitialRequested) {
            String param = interstitialAd != null ? "alreadyLoaded" : "stillLoading";
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, param);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);

            return;
        }
        isInterstitialRequested = true;
        prepareFullScreenAdInner(callbackContext);
    }

    /**
     * Makes one load attempt. Success stores the ad and ends the callback with "loaded". After a
     * failure, it retries after min(60000, counter × 10000) ms: the first five failures wait 10 s
     * to 50 s, and later ones wait 60 s. Retries stop once the counter reaches 20 or the requested
     * flag is cleared, and the callback then ends with "failedToload". A full cycle of 20 attempts
     * waits 150 s plus 14 × 60 s, for 990 s in total.
     */
    private void prepareFullScreenAdInner(final CallbackContext callbackContext) {
        Log.d("adsPlugin", "prepareFullScreenAd called");

        String adUnitId = isTesting ? INTERSTITIAL_TEST : DEFAULT_INTERSTITIAL_PUBLISHER_ID;

        // The counter is read by the failure handler when the retry is scheduled, so it must be
        // incremented before the load.
        interstitialRequestsCounter++;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdRequest adRequest = buildAdRequest();

                if (adRequest == null)
                    return;

                InterstitialAd.load(AdMobPlugin.this.cordova.getActivity(), adUnitId, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd loadedAd) {
                            Log.d("adsPlugin", "prepareFullScreenAd onAdLoaded");

                            interstitialAd = loadedAd;
                            // Clearing the flag lets the next prepareFullScreenAd start a new load
                            // instead of answering "alreadyLoaded".
                            isInterstitialRequested = false;

                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "loaded");
                            pluginResult.setKeepCallback(false);
                            callbackContext.sendPluginResult(pluginResult);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d("adsPlugin", "prepareFullScreenAd onAdFailedToLoad");

                            // The retry is skipped when showFullScreenAd has cleared the flag
                            // during the cycle, or when this was the 20th attempt.
                            if (isInterstitialRequested && interstitialRequestsCounter < 20) {

                                // Each retry gets its own Timer. Cancelling it inside the task
                                // ends that Timer's thread after its single run, and the load is
                                // moved back to the UI thread.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        AdMobPlugin.this.cordova.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                prepareFullScreenAdInner(callbackContext);
                                            }
                                        });
                                    }
                                }, Math.min(60000, interstitialRequestsCounter * 10000));

                            } else {
                                isInterstitialRequested = false;

                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "failedToload");
                                pluginResult.setKeepCallback(false);
                                callbackContext.sendPluginResult(pluginResult);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Clears isInterstitialRequested first, so a running retry cycle ends at its next failure. If
     * an ad is held, it attaches callbacks and shows it. The callback ends with "shown" or
     * "failedToShow", or with "notLoaded" when no ad is held. Dismissal sends nothing to
     * JavaScript.
     */
    private void showFullScreenAd(final CallbackContext callbackContext) {
        Log.d("adsPlugin", "showFullScreenAd");
        isInterstitialRequested = false;

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the UI thread, where the load callback also sets the
                // field.
                if (interstitialAd != null) {
                    Log.d("adsPlugin", "showFullScreenAd success");

                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Log.d("adsPlugin", "onAdDismissedFullScreenContent");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Log.d("adsPlugin", "The ad failed to show.");

                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "failedToShow");
                                pluginResult.setKeepCallback(false);
                                callbackContext.sendPluginResult(pluginResult);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                interstitialAd = null;
                                Log.d("adsPlugin", "The ad was shown.");

                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "shown");
                                pluginResult.setKeepCallback(false);
                                callbackContext.sendPluginResult(pluginResult);
                            }


                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d("adsPlugin", "Ad was clicked.");
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d("adsPlugin", "Ad recorded an impression.");
                        }
                    });

                    // show is called after the content callback is attached, so every outcome of
                    // this show reaches that callback.
                    interstitialAd.show(AdMobPlugin.this.cordova.getActivity());
                } else {
                    Log.d("adsPlugin", "showFullScreenAd failed, interstitialAd==null");

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "notLoaded");
                    pluginResult.setKeepCallback(false);
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
        });
    }

    /**
     * Rebuilds the banner for the callback registered by the last showBanner. This action's own
     * callback receives no result, and the result from showBanner is dropped. When the showBanner
     * flag is false, nothing is rebuilt.
     */
    private void orientationDidChange(final CallbackContext callbackContext) {
        showBanner(lastBannerCallbackContext);
    }

    /**
     * Runs on every sensor tick but acts only when the portrait or landscape value from
     * getScreenOrientation differs from the stored one. It then hides the banner with rotation
     * set, which sends ROTATE to the banner callback, and removes it with a null callback, so no
     * HIDE event follows. Both steps are queued on the UI thread in this order, so the hide runs
     * before removal. The banner stays gone until showBanner runs again.
     */
    private void orientationWillChange(int newOrientation) {

        // Removes the banner from the layout when the screen orientation actually changes.
        int realScreenOrientation = getScreenOrientation();

        if (screenOrientation != realScreenOrientation) {
            screenOrientation = realScreenOrientation;
            executeShowBannerAd(false, false, lastBannerCallbackContext, true);

            removeBanner(null);
        }
    }

    /**
     * Called by the banner's click listener. Marks the click and sends an action start, which is
     * dropped only if the last event was already a start.
     */
    public void onAdOpened() {
        bannerWasClicked = true;
        callBannerAction(true);
    }

    /**
     * Clears the click mark before calling callBannerAction, so this end event passes the
     * bannerWasClicked check.
     */
    public void onAdClosed() {
        bannerWasClicked = false;
        callBannerAction(false);
    }

    /**
     * Start events always pass the first checks. End events are dropped when click events do not
     * work or a click is still marked. On the UI thread, an event equal to the last one sent is
     * dropped, so start then start sends one event. The JSON carries only the result code and
     * keeps actionCallback registered.
     */
    private void callBannerAction(final boolean start) {
        if(!start) {
            if (!clickEventWorking)
                return;

            if (bannerWasClicked)
                return;
        }

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                int event = start ? ActionResultEnum.RESULT_ACTION_START.getIntValue() : ActionResultEnum.RESULT_ACTION_END.getIntValue();

                if(event == lastBannerCalledAction)
                    return;

                lastBannerCalledAction = event;

                JSONObject json = new JSONObject();
                try {
                    json.put("result", event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                resultPluginResult.setKeepCallback(true);
                AdMobPlugin.this.actionCallback.sendPluginResult(resultPluginResult);
            }
        });
    }

    /**
     * Matches the video id ignoring case. FREE_SLOT and INTERSTITIAL_GOLD follow isTesting; TEST,
     * TEST_VIDEO and TEST_INTERSTITIAL always give test ids. For example, "free_slot" with
     * isTesting false gives REWARDED_VIDEO_ID_FREE_SLOT. Any other id leaves adUnitID at its
     * initial value, which is then used as the load id and map key.
     */
    private String getSlotIdForVideoId(String videoId) {
        String adUnitID = "";

        if ("FREE_SLOT".equalsIgnoreCase(videoId)) {

            adUnitID = isTesting ? REWARDED_VIDEO_TEST : REWARDED_VIDEO_ID_FREE_SLOT;

        } else if ("TEST".equalsIgnoreCase(videoId) || "TEST_VIDEO".equalsIgnoreCase(videoId)) {

            // TEST and TEST_VIDEO map to the same unit id, so they share one entry in
            // rewardedVideoAds.
            adUnitID = REWARDED_VIDEO_TEST;

        } else if ("INTERSTITIAL_GOLD".equalsIgnoreCase(videoId)){

            adUnitID = isTesting ? REWARDED_INTERSTITIAL_TEST : REWARDED_INTERSTITIAL_GOLD;

        } else if ("TEST_INTERSTITIAL".equalsIgnoreCase(videoId)){

            adUnitID = REWARDED_INTERSTITIAL_TEST;
        }

        return adUnitID;
    }

    /**
     * Stores this callback for the video id and sends nothing. A later init for the same id, from
     * either rewarded kind, replaces it, and all rewarded events for the id go to whichever
     * callback was stored last.
     */
    public void initRewardedVideoAd(final CallbackContext callbackContext, final String videoId) {
        rewardedVideoCallbackContexts.put(videoId, callbackContext);
    }

    /**
     * Sends events to the callback stored by init for this video id, not to this call's callback.
     * The slot is set to null before the load, so a show in the meantime finds no ad. A loaded ad
     * is stored with a content callback. Dismissal or a failure to show clears the slot and calls
     * this method again, so the slot reloads after every use.
     */
    public void prepareRewardedVideoAd(final CallbackContext callbackContext, final String videoId) {
        final CallbackContext rewardedVideoCallbackContext = rewardedVideoCallbackContexts.get(videoId);
        final String slotId = getSlotIdForVideoId(videoId);
        // The slot key is the unit id, so two video ids that map to the same unit share this entry
        // and replace each other's ad.
        rewardedVideoAds.put(slotId, null);

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdRequest adRequest = buildAdRequest();

                if (adRequest == null)
                    return;

                RewardedAd.load(AdMobPlugin.this.cordova.getActivity(), slotId, adRequest, new RewardedAdLoadCallback(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.

                        AdMobPlugin.this.rewardedVideoAds.put(slotId, null);

                        // A failed load clears the slot and reports the SDK error code. No retry
                        // follows.
                        Log.d("Device", loadAdError.getMessage());

                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "RewardedVideo");
                            json.put("action", "onRewardedVideoAdFailedToLoad");
                            json.put("errorCode", loadAdError.getCode());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                        resultPluginResult.setKeepCallback(true);
                        rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                    }

                    @Override
                    public void onAdLoaded(final RewardedAd ad) {

                        // The ad is stored before its callbacks are attached. Both steps run in
                        // this callback, so no show can run between them.
                        AdMobPlugin.this.rewardedVideoAds.put(slotId, ad);

                        Log.d("Device", "Ad was loaded.");

                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("Device", "Ad was shown.");

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", "RewardedVideo");
                                    json.put("action", "onRewardedVideoAdOpened");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                                resultPluginResult.setKeepCallback(true);
                                rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d("Device", "Ad failed to show.");

                                // A failure to show is reported with the same
                                // "onRewardedVideoAdClosed" action as a dismissal, then a reload
                                // begins.
                                AdMobPlugin.this.rewardedVideoAds.put(slotId, null);

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", "RewardedVideo");
                                    json.put("action", "onRewardedVideoAdClosed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                                resultPluginResult.setKeepCallback(true);
                                rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);

                                // The reload passes the same callback and video id, so it looks up
                                // the callback stored for that id at reload time.
                                prepareRewardedVideoAd(callbackContext, videoId);
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d("Device", "Ad was dismissed.");

                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                AdMobPlugin.this.rewardedVideoAds.put(slotId, null);

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", "RewardedVideo");
                                    json.put("action", "onRewardedVideoAdClosed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                                resultPluginResult.setKeepCallback(true);
                                rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);

                                prepareRewardedVideoAd(callbackContext, videoId);
                            }
                        });

                        // The loaded event is sent after the content callback is attached.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "RewardedVideo");
                            json.put("action", "onRewardedVideoAdLoaded");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                        resultPluginResult.setKeepCallback(true);
                        rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                    }
                });

            }
        });
    }

    /**
     * Looks up the slot on the UI thread and shows the ad if one is stored. The reward is sent as
     * "onRewarded" with the item's type and amount to the callback stored for the video id. With
     * no stored ad, it only logs, and JavaScript receives nothing.
     */
    public void showRewardedVideoAd(final CallbackContext callbackContext, final String videoId) {
        final CallbackContext rewardedVideoCallbackContext = rewardedVideoCallbackContexts.get(videoId);

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final String slotId = getSlotIdForVideoId(videoId);
                final RewardedAd ad = rewardedVideoAds.get(slotId);

                if (ad != null) {
                    ad.show(AdMobPlugin.this.cordova.getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Handle the reward.
                            Log.d("Device", "The user earned the reward.");

                            JSONObject json = new JSONObject();
                            try {
                                json.put("type", "RewardedVideo");
                                json.put("action", "onRewarded");

                                JSONObject rewardJson = new JSONObject();
                                rewardJson.put("type", rewardItem.getType());
                                rewardJson.put("amount", rewardItem.getAmount());
                                json.put("reward", rewardJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                            resultPluginResult.setKeepCallback(true);
                            rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                        }
                    });
                } else {
                    Log.d("Device", "The rewarded ad wasn't ready yet.");
                }
            }
        });
    }

    /**
     * Shares rewardedVideoCallbackContexts with the rewarded video actions, so the same id used
     * for both kinds keeps only the latest callback.
     */
    public void initRewardedInterstitialAd(final CallbackContext callbackContext, final String videoId) {
        rewardedVideoCallbackContexts.put(videoId, callbackContext);
    }

    /**
     * Mirrors prepareRewardedVideoAd but stores ads in rewardedInterstitialAds. Its events carry
     * the same "RewardedVideo" type and the same action names as rewarded video events.
     */
    public void prepareRewardedInterstitialAd(final CallbackContext callbackContext, final String videoId) {
        final CallbackContext rewardedVideoCallbackContext = rewardedVideoCallbackContexts.get(videoId);
        final String slotId = getSlotIdForVideoId(videoId);
        // Clearing the slot first makes a show during loading find no ad.
        rewardedInterstitialAds.put(slotId, null);

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdRequest adRequest = buildAdRequest();

                if (adRequest == null)
                    return;

                RewardedInterstitialAd.load(AdMobPlugin.this.cordova.getActivity(), slotId, adRequest, new RewardedInterstitialAdLoadCallback(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.

                        AdMobPlugin.this.rewardedInterstitialAds.put(slotId, null);

                        Log.d("Device", loadAdError.getMessage());

                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "RewardedVideo");
                            json.put("action", "onRewardedVideoAdFailedToLoad");
                            json.put("errorCode", loadAdError.getCode());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                        resultPluginResult.setKeepCallback(true);
                        rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                    }

                    @Override
                    public void onAdLoaded(final RewardedInterstitialAd ad) {

                        AdMobPlugin.this.rewardedInterstitialAds.put(slotId, ad);

                        Log.d("Device", "Ad was loaded.");

                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("Device", "Ad was shown.");

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", "RewardedVideo");
                                    json.put("action", "onRewardedVideoAdOpened");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                                resultPluginResult.setKeepCallback(true);
                                rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d("Device", "Ad failed to show.");

                                // As with rewarded video, a failure to show clears the slot, is
                                // reported as closed, and starts a reload.
                                AdMobPlugin.this.rewardedInterstitialAds.put(slotId, null);

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", "RewardedVideo");
                                    json.put("action", "onRewardedVideoAdClosed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                                resultPluginResult.setKeepCallback(true);
                                rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);

                                prepareRewardedInterstitialAd(callbackContext, videoId);
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d("Device", "Ad was dismissed.");

                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                AdMobPlugin.this.rewardedInterstitialAds.put(slotId, null);

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type", "RewardedVideo");
                                    json.put("action", "onRewardedVideoAdClosed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                                resultPluginResult.setKeepCallback(true);
                                rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);

                                // A reload after each dismissal keeps one ad ready per unit id.
                                prepareRewardedInterstitialAd(callbackContext, videoId);
                            }
                        });

                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "RewardedVideo");
                            json.put("action", "onRewardedVideoAdLoaded");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                        resultPluginResult.setKeepCallback(true);
                        rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                    }
                });

            }
        });
    }

    /**
     * Mirrors showRewardedVideoAd using rewardedInterstitialAds. With no stored ad it only logs.
     */
    public void showRewardedInterstitialAd(final CallbackContext callbackContext, final String videoId) {
        final CallbackContext rewardedVideoCallbackContext = rewardedVideoCallbackContexts.get(videoId);

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final String slotId = getSlotIdForVideoId(videoId);
                // The map entry is not removed here. Dismissal or a failure to show clears it.
                final RewardedInterstitialAd ad = rewardedInterstitialAds.get(slotId);

                if (ad != null) {
                    ad.show(AdMobPlugin.this.cordova.getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Handle the reward.
                            Log.d("Device", "The user earned the reward.");

                            JSONObject json = new JSONObject();
                            try {
                                json.put("type", "RewardedVideo");
                                json.put("action", "onRewarded");

                                JSONObject rewardJson = new JSONObject();
                                rewardJson.put("type", rewardItem.getType());
                                rewardJson.put("amount", rewardItem.getAmount());
                                json.put("reward", rewardJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            PluginResult resultPluginResult = new PluginResult(PluginResult.Status.OK, json);
                            resultPluginResult.setKeepCallback(true);
                            rewardedVideoCallbackContext.sendPluginResult(resultPluginResult);
                        }
                    });
                } else {
                    Log.d("Device", "The rewarded ad wasn't ready yet.");
                }
            }
        });
    }

    public void onPause(final CallbackContext callbackContext, final String videoId) {

    }

    public void onResume(final CallbackContext callbackContext, final String videoId) {
    }


    /**
     * Records the value, so initializeMobileAdsSdk applies it later. It is pushed to the SDK right
     * away only once initialization has completed.
     */
    public void setSoundMuted(final CallbackContext callbackContext, final Boolean muted) {

        soundMuted = muted;

        if (initializationStatus != null){
            MobileAds.setAppMuted(muted);
        }
    }

    /**
     * Compares the display's width and height. For example, 1080 × 1920 gives portrait and 1920 ×
     * 1080 gives landscape. A square display counts as landscape.
     */
    protected int getScreenOrientation() {
        Display display = this.cordova.getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Refreshes consent information, then shows the privacy options form on the UI thread. When
     * the form closes, the SDK is initialized if ads may be requested. A form error ends the
     * callback with its message. Success sends the consent result with needConfirmAdFree allowed.
     * A failed update sends the update error's message.
     */
    private void showPrivacyOptionsForm(CallbackContext callbackContext) {

        this.cordova.getActivity().runOnUiThread(() -> {
            // The parameters come from an empty argument array, so options from JavaScript are not
            // passed to this update.
            ConsentRequestParameters params = new ExecuteContext(new JSONArray(), callbackContext).optConsentRequestParameters();
            ConsentInformation consentInformation = getConsentInformation();
            consentInformation.requestConsentInfoUpdate(
                this.cordova.getActivity(),
                params,
                () -> cordova.getActivity().runOnUiThread(() -> UserMessagingPlatform.showPrivacyOptionsForm(
                    this.cordova.getActivity(),
                    formError -> {
                        // The SDK may be initialized even when the form reports an error, as long
                        // as consent already allows ads.
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }

                        if (formError != null) {

                            callbackContext.error(formError.getMessage());

                            Log.w("Device", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                        } else {
                            sendConsentResult(callbackContext, true);
                        }
                    }
                )), formError -> callbackContext.error(formError.getMessage())
            );
        });
    }

    /**
     * Helper method to call the UserMessagingPlatform.loadAndShowConsentFormIfRequired API method.
     */
    private void loadAndShowConsentDialog(CallbackContext callbackContext, boolean force) {
        // Refreshes consent information, then asks UMP to load and show the consent form only if
        // it is required. The completion callback runs either way. It initializes the SDK if ads
        // may be requested and reports the result or error as showPrivacyOptionsForm does.
        this.cordova.getActivity().runOnUiThread(() -> {
            ConsentRequestParameters params = new ExecuteContext(new JSONArray(), callbackContext).optConsentRequestParameters();
            ConsentInformation consentInformation = getConsentInformation();
            // The availability flag is logged before the update, so it reflects the consent state
            // stored before this call.
            Log.d("Device", "Is consent Form available: " + consentInformation.isConsentFormAvailable());
            consentInformation.requestConsentInfoUpdate(
                this.cordova.getActivity(),
                params,
                () -> cordova.getActivity().runOnUiThread(() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this.cordova.getActivity(),
                    formError -> {
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                        }

                        // Consent has been gathered.
                        if (formError != null) {
                            callbackContext.error(formError.getMessage());
                            Log.w("Device", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                        } else {
                            sendConsentResult(callbackContext, true);
                        }
                    }
                )), formError -> callbackContext.error(formError.getMessage())
            );
        });
    }

    private ConsentInformation getConsentInformation() {
        // Obtain the ConsentInformation object.
        return UserMessagingPlatform.getConsentInformation(this.cordova.getActivity());
    }

    /**
     * Clears the consent data stored by UMP and sends OK at once. An SDK already initialized stays
     * initialized, because the once-only guard is not reset.
     */
    private void resetConsent(CallbackContext callbackContext) {
        getConsentInformation().reset();

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
     }

    /**
     * Logs the stored IAB data, then refreshes consent with parameters built from the JavaScript
     * arguments, unlike the other consent actions. On success it initializes the SDK if ads may be
     * requested and reports the status with needConfirmAdFree forced false. On failure it sends
     * ERROR with the error's string form. execute ignores the returned value.
     */
    private boolean getGDPRConsentStatus(JSONArray args, CallbackContext callbackContext) {

        // for debugging
        logGDPRConsentData();

        ExecuteContext ctx = new ExecuteContext(args, callbackContext);

        ConsentRequestParameters params = ctx.optConsentRequestParameters();
        ConsentInformation consentInformation = getConsentInformation();
        consentInformation.requestConsentInfoUpdate(
            this.cordova.getActivity(), params,
            () -> {
                if (consentInformation.canRequestAds()) {
                    initializeMobileAdsSdk();
                }
                sendConsentResult(callbackContext, false);
        }, formError -> {
                PluginResult resultPluginResult = new PluginResult(
                    PluginResult.Status.ERROR, formError.toString());
                ctx.callbackContext.sendPluginResult(resultPluginResult);
            }
        );

        return true;
    }

    /**
     * Reports the UMP consent status, the privacy options requirement, an isEU flag and the
     * consent level read from IAB data. isEU is true whenever the status is anything but
     * NOT_REQUIRED. needConfirmAdFree is true only when the caller allows it, isEU holds and the
     * level is UNKNOWN. For example, a REQUIRED status with no stored vendor consent, from
     * showConsentDialog, gives needConfirmAdFree true.
     */
    private void sendConsentResult(CallbackContext callbackContext, boolean needConfirmAdFree) {

        int status;
        int consentStatus;
        boolean isEU;
        ConsentInformation.PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus;
        boolean isNeedConfirmAdFree = false;

        // getConsentInformation is called again for each value, so these reads reflect the state
        // after the update that preceded this call.
        privacyOptionsRequirementStatus = getConsentInformation().getPrivacyOptionsRequirementStatus();
        consentStatus = getConsentInformation().getConsentStatus();
        isEU = ConsentInformation.ConsentStatus.NOT_REQUIRED != consentStatus;
        status = getAdsConsentType();

        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("consentStatus", consentStatus);
            json.put("privacyOptionsRequirementStatus", privacyOptionsRequirementStatus);
            json.put("isEU", isEU);
            isNeedConfirmAdFree = needConfirmAdFree && isEU && status == UNKNOWN;
            json.put("needConfirmAdFree", isNeedConfirmAdFree);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult resultPluginResult = new PluginResult(
            PluginResult.Status.OK, json);
        callbackContext.sendPluginResult(resultPluginResult);
    }


    /**
     * Reads the IAB TCF consent state of the current user
     * which should be persisted automatically by Google UMP.
     * <p>
     * Purposes 1 to 10 are all required to show personalized Ads.
     *
     * @return Returns the consent status
     */
    private int getAdsConsentType() {
        // Reads the "<package>_preferences" file, the name used by default shared preferences,
        // through MainActivity's instance rather than the Cordova activity. It checks in order:
        // gdprApplies, vendor consent, purposes 1 and 2, then purposes 1 to 10.
        final Context context = MainActivity.getInstance();
        SharedPreferences prefs
            = context.getSharedPreferences(
            context.getPackageName() + "_preferences",
            Context.MODE_PRIVATE
        );

        // A missing key yields -1, which is not 0, so an absent value goes on to the consent
        // checks. With empty strings those return UNKNOWN.
        int Applies = prefs.getInt("IABTCF_gdprApplies", -1);
        String VendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String PurposeConsent = prefs.getString("IABTCF_PurposeConsents", "");

        // When GDPR is recorded as not applying, personalized ads are allowed without looking at
        // the consent strings.
        if (Applies == 0) {
            return PERSONALIZED;
        }

        // Google's vendor consent sits at position 755.
        if (VendorConsent == null ||
            VendorConsent.length() < 755 ||
            VendorConsent.charAt(754) == '0') {
            return UNKNOWN;
        }

        // Purposes 1 and 2 are both required for any level above UNKNOWN. For example,
        // "0111111111" gives UNKNOWN.
        if (PurposeConsent == null ||
            PurposeConsent.length() < 2 ||
            PurposeConsent.charAt(0) == '0' ||
            PurposeConsent.charAt(1) == '0') {
            return UNKNOWN;
        }

        // With purposes 1 and 2 granted, a missing one among 3 to 10 gives NON_PERSONALIZED. For
        // example, "1100000000" gives NON_PERSONALIZED and "1111111111" gives PERSONALIZED.
        if (!isConsentStringValid(
            PurposeConsent,
            "1111111111")
        ) {
            return NON_PERSONALIZED;
        }

        // Fallback to personalized Ads
        return PERSONALIZED;
    }

    /**
     * Characters other than '1' in requiredPurposeIds impose nothing, and a consent string shorter
     * than a required position fails. For example, required "1111111111" against "111111111" of
     * length 9 fails at index 9.
     */
    private boolean isConsentStringValid(
        String ConsentStringFromGoogle,
        String requiredPurposeIds
    ) {
        // Every position marked '1' in the required ids must also be '1' in the consent string.
        for (int i = 0; i < requiredPurposeIds.length(); i++) {
            char c = requiredPurposeIds.charAt(i);
            if (c == '1' && (i >= ConsentStringFromGoogle.length() || ConsentStringFromGoogle.charAt(i) != '1')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs the IAB TCF Consent data currently stored by Google UMP
     */
    private void logGDPRConsentData() {
        // Reads the default shared preferences, the same file that getAdsConsentType opens by
        // name. Missing integers log as -1 and missing strings log as empty.
        SharedPreferences prefs
            = PreferenceManager
            .getDefaultSharedPreferences(MainActivity.getInstance());

        int CmpSdkID = prefs.getInt("IABTCF_CmpSdkID", -1);
        int CmpSdkVersion = prefs.getInt("IABTCF_CmpSdkVersion", -1);
        int PolicyVersion = prefs.getInt("IABTCF_PolicyVersion", -1);
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);
        String TCString = prefs.getString("IABTCF_TCString", "");
        String VendorConsent = prefs.getString("IABTCF_VendorConsents", "");
        String VendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String PurposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String PurposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        String SpecialFeaturesOptIns = prefs.getString("IABTCF_SpecialFeaturesOptIns", "");
        String PublisherRestrictions = prefs.getString("IABTCF_PublisherRestrictions", "");
        String PublisherConsent = prefs.getString("IABTCF_PublisherConsent", "");
        String PublisherLegitimateInterests = prefs.getString("IABTCF_PublisherLegitimateInterests", "");
        String PublisherCustomPurposesConsents = prefs.getString("IABTCF_PublisherCustomPurposesConsents", "");
        String PublisherCustomPurposesLegitimateInterests = prefs.getString("IABTCF_PublisherCustomPurposesLegitimateInterests", "");

        Log.d("adsPlugin", "IABTCF_CmpSdkID: " + CmpSdkID);
        Log.d("adsPlugin", "IABTCF_CmpSdkVersion: " + CmpSdkVersion);
        Log.d("adsPlugin", "IABTCF_PolicyVersion: " + PolicyVersion);
        Log.d("adsPlugin", "IABTCF_gdprApplies: " + gdprApplies);
        Log.d("adsPlugin", "IABTCF_TCString: " + TCString);
        Log.d("adsPlugin", "IABTCF_VendorConsents: " + VendorConsent);
        Log.d("adsPlugin", "IABTCF_VendorLegitimateInterests: " + VendorLegitimateInterests);
        Log.d("adsPlugin", "IABTCF_PurposeConsents: " + PurposeConsent);
        Log.d("adsPlugin", "IABTCF_PurposeLegitimateInterests: " + PurposeLegitimateInterests);
        Log.d("adsPlugin", "IABTCF_SpecialFeaturesOptIns: " + SpecialFeaturesOptIns);
        Log.d("adsPlugin", "IABTCF_PublisherRestrictions: " + PublisherRestrictions);
        Log.d("adsPlugin", "IABTCF_PublisherConsent: " + PublisherConsent);
        Log.d("adsPlugin", "IABTCF_PublisherLegitimateInterests: " + PublisherLegitimateInterests);
        Log.d("adsPlugin", "IABTCF_PublisherCustomPurposesConsents: " + PublisherCustomPurposesConsents);
        Log.d("adsPlugin", "IABTCF_PublisherCustomPurposesLegitimateInterests: " + PublisherCustomPurposesLegitimateInterests);
    }

    /**
     * Creates an MD5 hash for the given String.
     *
     * @param sourceString The text that should be converted to a MD5 hash
     * @return The lowercase hex MD5 hash of the given text, or an empty string if MD5 is unavailable
     */
    public static final String md5(final String sourceString) {
        // The result is the 32-character lowercase hex of the 16 digest bytes. A missing MD5
        // algorithm falls through to the empty return.
        final String MD5 = "MD5";
        try {
            final MessageDigest digest = MessageDigest
                .getInstance(MD5);
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // it.
            digest.update(sourceString.getBytes());
            final byte[] bytes = digest.digest();

            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // The 0xFF mask turns a signed byte into 0 to 255. For example, byte -1 becomes
                // "ff" instead of "ffffffff".
                String hex = Integer.toHexString(0xFF & bytes[i]);
                // Single-digit values are padded to two characters. For example, 0x0a becomes "a"
                // and then "0a", which keeps every byte two characters wide.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    private void resetOldConsentVersion() {
    }

}
