/*
 * Robolectric tests of what GNSMraid sends to the page. The WebView's loadUrl is overridden to
 * record each bridge call with the javascript:window.mraidbridge. prefix cut off, so tests compare
 * the exact order of calls. The screen is set to 320 x 470 dp at xhdpi, and the expected sizes and
 * positions follow from that.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-xhdpi")
public class GNSMraidTest {

    private static final String BRIDGE = "javascript:window.mraidbridge.";
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every URL is taken to start with BRIDGE; a shorter one makes substring throw.
        webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                calls.add(url.substring(BRIDGE.length()));
            }

        };
    }

    /** A 200 x 100 px WebView, laid out at the top left of the content, below the action bar. */
    private GNSMraid mraidOnScreen() {
        activity.setContentView(webView);
        // Runs the pending layout so the WebView gets its position below the action bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Robolectric's WebView has no engine to size it in layout
        webView.setRight(200);
        webView.setBottom(100);
        return new GNSMraid(activity, webView, GNAdLogger.getInstance(), "test");
    }

    @Test
    public void initialStateReachesThePageInDp() {
        GNSMraid mraid = mraidOnScreen();
        mraid.setState(GNSMraid.WebViewStatus.LOADING);
        mraid.postInitialState();
        shadowOf(Looper.getMainLooper()).idle();

        // Pixels are divided by the xhdpi density of 2, so the 200 x 100 px view reports as 100,50
        // at x 0, y 56 dp. setMaxSize gives the whole 320 x 470 dp screen.
        assertEquals(List.of("setState(\"loading\");", "setMaxSize(320,470);", "notifyReadyEvent();",
                "setState(\"default\");", "setCurrentPosition(0,56,100,50);"), calls);
    }

    @Test
    public void nothingReachesThePageBeforeAState() {
        GNSMraid mraid = mraidOnScreen();
        // With no state set before, setViewable(true) sends nothing, and postInitialState sends
        // only the default state and the position, with no max size and no ready event.
        mraid.setViewable(true);
        mraid.postInitialState();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("setState(\"default\");", "setCurrentPosition(0,56,100,50);"), calls);
    }

    @Test
    public void statesViewabilityAndAnUnchangedEmptyPosition() {
        // The WebView is never laid out, so its position stays empty and updateCurrentPosition
        // sends nothing, while states and viewability set after a state are all sent.
        GNSMraid mraid = new GNSMraid(activity, webView, GNAdLogger.getInstance(), "test");
        mraid.setState(GNSMraid.WebViewStatus.RESIZED);
        mraid.setState(GNSMraid.WebViewStatus.EXPANDED);
        mraid.setState(GNSMraid.WebViewStatus.HIDDEN);
        mraid.setViewable(false);
        mraid.updateCurrentPosition();

        assertEquals(List.of("setState(\"resized\");", "setState(\"expanded\");", "setState(\"hidden\");",
                "setIsViewable(false);"), calls);
    }
}
