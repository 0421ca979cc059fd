/*
 * Robolectric tests drive GNSVideoPlayerView end to end against a local mock HTTP server. Each
 * test loads a VAST document from XML or a URL and lets the media file download into the cache,
 * then shows the player and prepares or seeks the shadow VideoView. The tests then assert on the
 * tracking requests the server counts. setUp gives each test fresh singletons, a new server and a
 * Wi-Fi network, and tearDown shuts the server down. One Recorder collects listener callbacks as
 * an events list plus the last error, and the assertions read both. Asynchronous work is awaited
 * by polling with TestSupport.waitUntil rather than by fixed sleeps.
 */
package jp.co.privonia.gnadsdk.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.util.List;

import jp.co.privonia.gnadsdk.TestSupport;
import jp.co.privonia.gnadsdk.VastFixture;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheck;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class GNSVideoPlayerViewTest {

    private TestSupport.Server server;
    private Activity activity;
    /**
     * Shared by every player a test creates, so the second player in muteTapAndPlaybackErrors
     * reports into the same events and error.
     */
    private final VastFixture.Recorder recorder = new VastFixture.Recorder();
    /**
     * Set by loadAndPlay from the prepared shadow VideoView; muteTapAndPlaybackErrors reads its
     * volume.
     */
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() throws Exception {
        // Clears singleton state so one test's cache or remembered failures cannot change the next
        // test's result.
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // loadXml checks this network type; loadAndShowErrors later sets -1 to get
        // ERR_NETWORK_ERROR.
        TestSupport.setNetwork(activity, ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private GNSVideoPlayerView newPlayer() throws Exception {
        GNSVideoPlayerView player = new GNSVideoPlayerView(activity);
        player.setActivity(activity);
        player.setListener(recorder);
        // Attaching the player to the activity gives it a layout, which the in-view checks in
        // these tests rely on.
        activity.setContentView(player);
        VastFixture.serveMedia(server);
        return player;
    }

    /** Loads the VAST, shows it in view and lets the device prepare the video. */
    private VideoView loadAndPlay(GNSVideoPlayerView player) throws Exception {
        // The order matters: "setting" marks the ad ready, show starts playback, and only then
        // does a VideoView exist to prepare.
        player.loadXml(VastFixture.inline(server, "video/mp4"));
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        assertTrue(player.isReady());
        player.show();
        TestSupport.waitUntil(player::isPlaying);
        VideoView videoView = VastFixture.videoViewOf(player);
        mediaPlayer = VastFixture.prepare(videoView);
        return videoView;
    }

    /**
     * Waits for exactly one hit on the path, so each seek must pass the offset of that tracking
     * event.
     */
    private void playTo(VideoView videoView, int ms, String trackedPath) throws Exception {
        videoView.seekTo(ms);
        TestSupport.waitUntil(() -> server.count(trackedPath) == 1);
    }

    @Test
    public void loadsShowsPlaysInViewAndTracksToCompletion() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        VideoView videoView = loadAndPlay(player);
        assertEquals(640, player.getMediaFileWidth());
        // Playback uses the downloaded copy under the cache directory, not the remote URL.
        assertTrue(shadowOf(videoView).getVideoPath().startsWith(activity.getCacheDir().getPath()));
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        TestSupport.waitUntil(() -> server.count("/imp?ts=") == 1 && server.count("/creativeView") == 1);

        playTo(videoView, 8000, "/start");
        // The single seek to 8000 ms passes both the 5 s and the first-quartile offsets, so both
        // pings arrive without further seeking.
        TestSupport.waitUntil(() -> server.count("/p5s") == 1 && server.count("/q1") == 1);
        playTo(videoView, 15000, "/mid");
        playTo(videoView, 23000, "/q3");
        playTo(videoView, 28000, "/end.png");
        // The shadow never reaches the end by itself, so completion is fired by hand.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        TestSupport.waitUntil(() -> server.count("/complete") == 1);

        // The exact list also proves that no callback fired twice.
        assertEquals(List.of("setting", "start", "complete"), recorder.events);
        assertEquals(View.INVISIBLE, videoView.getVisibility());
        String start = server.requests.stream().filter(p -> p.startsWith("/start")).findFirst().get();
        // The playhead macro is filled as HH:MM:SS.mmm and URL-encoded, so 8000 ms becomes
        // 00%3A00%3A08.000.
        assertEquals("/start?ph=00%3A00%3A08.000&ivr=1.000", start);
        // No unreplaced macro in [..] or ${..} form may reach the server.
        assertFalse(server.requests.stream().anyMatch(p -> p.contains("[") || p.contains("${")));

        player.replay();
        TestSupport.waitUntil(() -> shadowOf(videoView).getCurrentVideoState() == ShadowVideoView.START
                && videoView.getVisibility() == View.VISIBLE);
        TestSupport.settle();
        // A replay must not send a second impression; "/imp" still matches the single /imp?ts=
        // request.
        assertEquals(1, server.count("/imp"));
        // Tracking, download and image threads must finish here so they cannot leak requests into
        // the next test.
        TestSupport.waitForThreadsToEnd("GNSTrackingRequest", "GNSMediaDownloader", "GNSImageRequestTask");
    }

    @Test
    public void wrapperIsFollowedOnceAndMergedWithItsAd() throws Exception {
        server.answer("/inline.xml", VastFixture.inline(server, "video/mp4"));
        server.answer("/wrapper.xml", "<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper>"
                + "<Impression>" + server.url("/imp-wrapper") + "</Impression>"
                + "<VASTAdTagURI>" + server.url("/inline.xml") + "</VASTAdTagURI>"
                + "</Wrapper></Ad></VAST>");
        GNSVideoPlayerView player = newPlayer();
        player.loadUrl(server.url("/wrapper.xml"));
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        player.show();
        TestSupport.waitUntil(player::isPlaying);
        VastFixture.prepare(VastFixture.videoViewOf(player));

        // The "?" keeps the inline impression count from also matching /imp-wrapper. Both
        // impressions fire, while the inline VAST and the video are each fetched once.
        TestSupport.waitUntil(() -> server.count("/imp-wrapper") == 1 && server.count("/imp?") == 1);
        assertEquals(1, server.count("/inline.xml"));
        assertEquals(1, server.count("/video.mp4"));
    }

    @Test
    public void viewOutOfSightPausesAndPauseResumeKeepThePosition() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        VideoView videoView = loadAndPlay(player);
        videoView.seekTo(12000);

        // Hiding the player is enough for the in-view check to pause playback.
        player.setVisibility(View.INVISIBLE);
        TestSupport.waitUntil(() -> !player.isPlaying());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        player.setVisibility(View.VISIBLE);
        // The start ping sent on return into view carries 12 s, so hiding kept the playhead.
        TestSupport.waitUntil(() -> server.count("/start?ph=00%3A00%3A12.000") == 1);

        player.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        // Moving the shadow to 0 while paused shows that resume restores the player's own saved
        // position, not the VideoView's.
        videoView.seekTo(0);
        player.resume();
        TestSupport.waitUntil(() -> shadowOf(videoView).getCurrentVideoState() == ShadowVideoView.START);
        assertEquals(12000, videoView.getCurrentPosition());
        // getCurrentPosition reports seconds, so 12000 ms reads back as 12.0.
        assertEquals(12.0f, player.getCurrentPosition(), 0.001f);
    }

    @Test
    public void muteTapAndPlaybackErrors() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        VideoView videoView = loadAndPlay(player);
        // Playback starts muted at volume 0, and unmuting sets full volume 1.0.
        assertEquals(0.0f, shadowOf(mediaPlayer).getLeftVolume(), 0.0f);
        player.setMuted(false);
        assertEquals(1.0f, shadowOf(mediaPlayer).getLeftVolume(), 0.0f);

        View vast = player.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (1,1) on the VAST view counts as a click. It opens the click-through in
        // an ACTION_VIEW intent with its ts macro already filled, and it sends click tracking.
        vast.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://advertiser.example/lp?ts=20"));
        TestSupport.waitUntil(() -> server.count("/click") == 1);

        // The VideoView error's "what" value of 100 arrives as the error code.
        shadowOf(videoView).getOnErrorListener().onError(null, 100, 0);
        assertEquals(100, recorder.error.getCode());

        // After that failure, a new player loading the same media URL is refused with
        // ERR_MEDIA_URL_BLACKLISTED, so the failed URL is remembered beyond the first player.
        GNSVideoPlayerView next = newPlayer();
        next.loadXml(VastFixture.inline(server, "video/mp4"));
        TestSupport.waitUntil(() -> recorder.error.getCode() == GNSException.ERR_MEDIA_URL_BLACKLISTED);
    }

    @Test
    public void loadAndShowErrors() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        // Calling show before any load fails at once, without waiting.
        player.show();
        assertEquals(GNSException.ERR_AD_SHOW_CANNOT, recorder.error.getCode());

        server.answer("/missing.xml", new MockResponse().setResponseCode(404));
        player.loadUrl(server.url("/missing.xml"));
        TestSupport.waitUntil(() -> recorder.error.getCode() == GNSException.ERR_VAST_REQUEST);

        server.answer("/empty.xml", "");
        player.loadUrl(server.url("/empty.xml"));
        TestSupport.waitUntil(() -> recorder.error.getCode() == GNSException.ERR_VAST_INVALID_XML);

        // An unsupported video/webm media type must report fail:20011 twice and hit the VAST error
        // URL with code 900.
        player.loadXml(VastFixture.inline(server, "video/webm"));
        TestSupport.waitUntil(() -> recorder.events.stream().filter("fail:20011"::equals).count() == 2);
        TestSupport.waitUntil(() -> server.count("/error?code=900") == 1);

        // With no network, loadXml fails synchronously, so no wait is needed before the assertion.
        TestSupport.setNetwork(activity, -1);
        player.loadXml(VastFixture.inline(server, "video/mp4"));
        assertEquals(GNSException.ERR_NETWORK_ERROR, recorder.error.getCode());
    }

    @Test
    public void mediaFileIsDownloadedOnceIntoTheCache() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        player.loadXml(VastFixture.inline(server, "video/mp4"));
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        // Clearing the events makes the next wait see a fresh "setting" rather than the first one.
        recorder.events.clear();
        player.loadXml(VastFixture.inline(server, "video/mp4"));
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        // The second load of the same VAST reuses the cached file.
        assertEquals(1, server.count("/video.mp4"));

        // Clearing the cache forces the next load to download the video again, raising the count
        // to 2.
        player.clearCache();
        recorder.events.clear();
        player.loadXml(VastFixture.inline(server, "video/mp4"));
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        assertEquals(2, server.count("/video.mp4"));
    }

    @Test
    public void mediaFileWithAQueryIsTakenAndKeepsTheVastSizeWithoutMetadata() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        // A query string on the media URL is accepted. The width stays 640 from the VAST because
        // the shadow supplies no video metadata.
        player.loadXml(VastFixture.inline(server, "video/mp4").replace("/video.mp4", "/video.mp4?v=2"));
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));
        assertEquals(640, player.getMediaFileWidth());
        assertEquals(1, server.count("/video.mp4?v=2"));
    }

    @Test
    public void videoOverTheMaximumSizeFailsAndIsNotCached() throws Exception {
        GNSVideoPlayerView player = newPlayer();
        // 31457281 bytes is 30 × 1024 × 1024 + 1, one byte past 30 MiB.
        server.answer("/video.mp4", new MockResponse().setBody(new Buffer().write(new byte[31457281])));
        player.loadXml(VastFixture.inline(server, "video/mp4"));
        TestSupport.waitUntil(() -> recorder.error != null);
        assertEquals(GNSException.ERR_MEDIA_FILE_MAX_SIZE, recorder.error.getCode());
        // Waits for the downloader thread so any cache write has ended before the cache is
        // checked.
        TestSupport.waitForThreadsToEnd("GNSMediaDownloader");
        assertFalse(GNSCacheService.containsKeyDiskCache(server.url("/video.mp4")));
    }

    @Test
    public void inViewRatioFallsToZeroForAViewWithoutSize() {
        View view = new View(activity);
        activity.setContentView(view);
        // Runs the pending layout so the view has its full size before the first ratio is read.
        shadowOf(Looper.getMainLooper()).idle();
        GNSInViewCheck check = new GNSInViewCheck(activity, view, GNAdLogger.getInstance(), 50, 1.0f, false);
        // A view filling the content area is fully visible, giving a ratio of 1.0.
        assertEquals(1.0f, check.refreshViewAbleRatio(), 0.01f);

        view.layout(0, 0, 0, 0);
        // A 0×0 layout must give a ratio of exactly 0.
        assertEquals(0.0f, check.refreshViewAbleRatio(), 0.0f);
        // Stops the check's timer so it does not run on after the test.
        check.stopTimer();
    }
}
