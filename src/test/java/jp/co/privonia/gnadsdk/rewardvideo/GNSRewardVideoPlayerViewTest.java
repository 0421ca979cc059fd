/*
 * Robolectric tests of the reward video player view from load through close. A GNNativeAd carrying
 * the fixture VAST and native fields is loaded into the view. GNSRewardVideoAd shows it by
 * starting GNSRewardVideoActivity, and the test then prepares the video in the device's place.
 * Buttons are found by their text or their child position, and hits counted on the local server
 * check the impression and click tracking.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import jp.co.privonia.gnadsdk.TestSupport;
import jp.co.privonia.gnadsdk.VastFixture;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class GNSRewardVideoPlayerViewTest {

    private TestSupport.Server server;
    private Activity activity;
    /**
     * Its setting event tells the test that a loaded ad is ready to show.
     */
    private final VastFixture.Recorder recorder = new VastFixture.Recorder();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.setNetwork(activity, ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private GNSRewardVideoPlayerView loadedView(double videoRatio) throws Exception {
        GNSRewardVideoPlayerView view = load(videoRatio);
        // Returns only once the view has sent setting.
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        return view;
    }

    /** Loads a reward ad into a new view, which lays it out at once and gets its video later. */
    private GNSRewardVideoPlayerView load(double videoRatio) throws Exception {
        GNSRewardVideoPlayerView view = new GNSRewardVideoPlayerView(activity);
        view.setListener(recorder);
        // Served before load, so the video, end card and icon URLs answer when the view fetches
        // them.
        VastFixture.serveMedia(server);
        GNNativeAd ad = new GNNativeAd();
        ad.vast_xml = VastFixture.inline(server, "video/mp4");
        ad.reward_video = true;
        ad.title = "Title";
        ad.cta = "Install";
        ad.icon_url = server.url("/icon.png");
        ad.optout_url = "https://optout.example/";
        // The ratio decides the layout; layoutFollowsTheVideoRatio checks 0.56 against 16:9.
        ad.videoRatio = videoRatio;
        ad.imp_urls = List.of(server.url("/native-imp"));
        ad.click_urls = List.of(server.url("/native-click"));
        view.load(ad);
        return view;
    }

    /** Starts the view through GNSRewardVideoAd, and lets the device prepare its video. */
    private ActivityController<GNSRewardVideoActivity> showInActivity(GNSRewardVideoPlayerView view) throws Exception {
        // show starts an activity rather than showing anything itself. The Intent it starts is
        // read back from the shadow and used to build GNSRewardVideoActivity.
        GNSRewardVideoAd.show(activity, view);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<GNSRewardVideoActivity> controller = Robolectric.buildActivity(GNSRewardVideoActivity.class, intent).setup();
        // Waits until the view is playing, which gives its VideoView a path, and only then
        // prepares the video.
        TestSupport.waitUntil(view::isPlaying);
        VastFixture.prepare(VastFixture.videoViewOf(view));
        return controller;
    }

    private static View find(View root, String text) {
        // Depth-first search for the first TextView whose text is exactly text; contentEquals
        // compares the CharSequence as it is.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at the direct children of the view's first child, which is where the dialog is
     * added.
     */
    private static View dialogOf(GNSRewardVideoPlayerView view) {
        ViewGroup root = (ViewGroup) view.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof GNSRewardAlertDialogView) {
                return root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsFullScreenTracksImpressionAndClickThrough() throws Exception {
        GNSRewardVideoPlayerView view = loadedView(16.0 / 9.0);
        ActivityController<GNSRewardVideoActivity> controller = showInActivity(view);
        // The view itself becomes the first child of the activity's content.
        assertSame(view, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
        TestSupport.waitUntil(() -> server.count("/native-imp") == 1);

        // The Install button opens the VAST click-through in a VIEW intent and fires both the
        // native click URL and the VAST ClickTracking URL.
        find(view, "Install").performClick();
        Intent clickThrough = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, clickThrough.getAction());
        assertTrue(clickThrough.getDataString().startsWith("https://advertiser.example/lp"));
        TestSupport.waitUntil(() -> server.count("/native-click") == 1 && server.count("/click") == 1);

        ((ViewGroup) view.getChildAt(0)).getChildAt(1).performClick();
        // The root's child at index 1 opens the opt-out URL, started from the activity the ad was
        // shown from.
        assertEquals("https://optout.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // finishCurrentActivity finishes the activity that shows the view; after the full teardown
        // the impression has still been counted only once.
        GNSRewardVideoActivity.finishCurrentActivity();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, server.count("/native-imp"));
        // Waits for the icon loading thread so it does not outlive the test.
        TestSupport.waitForThreadsToEnd("GNSRewardVideoPlayerView.AsyncTaskLoadImage");
    }

    @Test
    public void activityOpenedBeforeTheAdIsReadyPlaysOnceShown() throws Exception {
        // Shown before setting arrives, so the activity opens with nothing to play yet.
        GNSRewardVideoPlayerView view = load(16.0 / 9.0);
        GNSRewardVideoAd.show(activity, view);
        Robolectric.buildActivity(GNSRewardVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        TestSupport.settle();

        // Once the ad is ready, view.show starts playback in the activity that is already open.
        view.show();
        TestSupport.waitUntil(view::isPlaying);
    }

    @Test
    public void closeOrBackWhilePlayingAsksFirst() throws Exception {
        GNSRewardVideoPlayerView view = loadedView(16.0 / 9.0);
        ActivityController<GNSRewardVideoActivity> controller = showInActivity(view);
        VideoView videoView = VastFixture.videoViewOf(view);

        ((ViewGroup) view.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, dialogOf(view).getVisibility());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        find(dialogOf(view), "Resume").performClick();
        assertEquals(View.GONE, dialogOf(view).getVisibility());
        TestSupport.waitUntil(view::isPlaying);

        // Back while playing also shows the dialog rather than finishing the activity.
        controller.get().onBackPressed();
        assertEquals(View.VISIBLE, dialogOf(view).getVisibility());
        find(dialogOf(view), "Close").performClick();
        // Close tells the listener close but leaves the activity open.
        assertEquals(List.of("setting", "close"), recorder.events);
        assertTrue(!controller.get().isFinishing());

        // Completion, then a pause and resume, leave the status at FINISHED. Back now finishes the
        // activity, and a second close follows complete.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        controller.pause().resume();
        assertEquals(GNSVastVideoPlayerView.StatusPlay.FINISHED, view.getPlayStatus());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(List.of("setting", "close", "complete", "close"), recorder.events);
    }

    @Test
    public void layoutFollowsTheVideoRatio() throws Exception {
        // At 0.56, a tall video, the title and Install share a parent. At 16:9 the Install button
        // sits directly in the view's root, apart from the title.
        GNSRewardVideoPlayerView stacked = loadedView(0.56);
        View title = find(stacked, "Title");
        assertSame(title.getParent(), find(stacked, "Install").getParent());

        // Cleared so the second loadedView waits for its own setting event, not the first view's.
        recorder.events.clear();
        GNSRewardVideoPlayerView wide = loadedView(16.0 / 9.0);
        View cta = find(wide, "Install");
        assertNotSame(find(wide, "Title").getParent(), cta.getParent());
        assertSame(wide.getChildAt(0), cta.getParent());
    }

    @Test
    public void activityWithoutAViewFinishes() {
        // Started with no view in its intent, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(GNSRewardVideoActivity.class).setup().get().isFinishing());
    }
}
