/*
 * Checks the state MainActivity reaches once the shared base has started it. That covers the
 * loaded page, wide viewport, orientation, keep-screen-on flag and bar colours. It also checks how
 * the activity reacts to a large screen, to Back and to a start-in-background extra. The tests use
 * the base's activity and webView, except the background test, which builds its own activity from
 * an intent.
 */
package galletor.online.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The app's start: `mvn -B test -Dtest=MainActivityTest` starts MainActivity as Android does. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void startsWithTheLaunchPageAndItsWindowSettings() {
        WebView view = (WebView) webView.getView();
        Window window = activity.getWindow();
        // The println only logs what was found, so a failing run shows every value at once; the
        // assertions below do the checking.
        System.out.println("STARTED " + activity.getClass().getName() + ": loaded " + shadowOf(view).getLastLoadedUrl()
                + ", orientation " + activity.getRequestedOrientation()
                + ", status bar #" + Integer.toHexString(window.getStatusBarColor())
                + ", navigation bar #" + Integer.toHexString(window.getNavigationBarColor()));

        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getUseWideViewPort());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Color.parseColor takes these hex strings either case, so the upper- and lower-case
        // spellings compare the same way.
        assertEquals(Color.parseColor("#012A3C"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#010c18"), window.getNavigationBarColor());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * With the large qualifier, at the SDK level these tests run at (the device-profile test
     * expects 35), the activity must leave orientation unspecified instead of locking portrait.
     */
    @Test
    @Config(qualifiers = "large")
    public void tabletsAboveApi34RotateFreely() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void backIsIgnored() {
        // After Back the activity must not be finishing, so the app stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startsInTheBackgroundWhenAsked() {
        // The shared activity started without this extra, so a second activity is built from an
        // intent that carries it; setup runs it through to resume before the check.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity background = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(background).isTaskMovedToBack());
    }
}
