/*
 * Hosts the Cordova web app as its activity. onCreate prepares the window, may send the task to
 * the background, and schedules system bar recoloring, then runs the Cordova setup, records itself
 * as the static instance, sets orientation by screen class, loads the launch URL and adjusts the
 * WebView. Bar colors are applied again on resume and when the window gains focus. On restart the
 * billing singleton rechecks purchases, and on destroy it is disposed.
 */
package galletor.online.chess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galletor.plugins.billing.BillingManager;
import com.google.firebase.FirebaseApp;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * Assigned only after super.onCreate, so getInstance returns null before then; onDestroy does
     * not clear it.
     */
    private static MainActivity instance = null;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // super.onCreate, which builds the Cordova view.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FirebaseApp.initializeApp(this); 

        Bundle extras = getIntent().getExtras();
        // When the launching intent carries cdvStartInBackground as true, the task moves behind
        // others but creation still runs to the end.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set system bar colors after different delays to ensure they're applied
        scheduleSystemBarsColorChange(1000);   // 1 second delay
        // Each call creates its own Timer, so the colors are applied three separate times, at 1, 3
        // and 10 seconds.
        scheduleSystemBarsColorChange(3000);   // 3 seconds delay
        scheduleSystemBarsColorChange(10000);  // 10 seconds delay


        Log.i("MainActivity", "api version: " + Build.VERSION.SDK_INT);
        // This must run before any WebView exists, which is why it comes before super.onCreate
        // creates the app view.
        WebView.enableSlowWholeDocumentDraw();
        Log.i("MainActivity", "enableSlowWholeDocumentDraw");
        
        super.onCreate(savedInstanceState);
        instance = this;

        // Tablets up to API level 34 keep the orientation they start in, while tablets on later
        // levels are left free to rotate.
        if(isTablet(this)){
            //lock off on all versions higher for now
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                lockOrientation(this);
        }
        else{
            //cellphone always portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Load your application
        loadUrl(launchUrl);
        Log.i("MainActivity", "inited");

        // appView is only usable here because super.onCreate has already run.
        final WebView webView = (WebView) this.appView.getView();

        final WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // locks the orientation to the one the device currently has
    private void lockOrientation(Activity activity) {
        // Stays portrait when the configuration reports neither portrait nor landscape.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        int startOrientation = ((WindowManager) getSystemService(WINDOW_SERVICE))
                                            .getDefaultDisplay().getRotation();

        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // A portrait configuration at rotation 0 or 270 locks to portrait; at 90 or 180 it
                // locks to reverse portrait.
                orientation = (startOrientation == Surface.ROTATION_270 || startOrientation == Surface.ROTATION_0) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // A landscape configuration at rotation 0 or 90 locks to landscape; at 180 or 270
                // it locks to reverse landscape.
                orientation = (startOrientation == Surface.ROTATION_0 || startOrientation == Surface.ROTATION_90) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;

            default:
                break;
        }

        activity.setRequestedOrientation(orientation);
    }

    // the back button is ignored
    @Override
    public void onBackPressed() {
    }

    public boolean isTablet(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        float density = context.getResources().getDisplayMetrics().density;

        // Only the size bits of screenLayout are compared, so a large screen with density 0.75
        // still fails the density test below.
        boolean isLargeTablet = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isMediumTablet = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        // large and xlarge screens only count as tablets with density >= 1
        return (isLargeTablet || isMediumTablet) && density >= 1;
    }

    private void setSystemBarsColors(){
        Window window = getWindow();
        // getWindow can return null, so coloring is skipped when there is no window.
        if (window == null) {
            return;
        }

        // Set status bar color
        window.setStatusBarColor(Color.parseColor("#012A3C")); 

        // Set navigation bar color
        window.setNavigationBarColor(Color.parseColor("#010c18")); 
    }

    private void scheduleSystemBarsColorChange(int delay) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the window calls are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSystemBarsColors();
                    }
                });
            }
        }, delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSystemBarsColors();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setSystemBarsColors();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the billing singleton once the Cordova teardown has finished.
        BillingManager.getInstance().dispose();
    }

    //check for in app purchases made outside the app
    @Override
    public void onRestart(){
        super.onRestart();
        // Purchases made while the app was stopped are picked up when it returns, with null as the
        // second argument.
        BillingManager.getInstance().checkForPurchasesAndConsume(this, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
