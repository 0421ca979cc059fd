/*
 * Builds the VAST document and media that the video tests load, and plays the device's part when a
 * player's video is prepared. Every URL in the VAST points at the local test server, so a test can
 * count hits per tracking path. The usual order is: serveMedia, then hand inline's XML to the
 * player, then find its VideoView with videoViewOf and pass it to prepare so playback can begin.
 * Recorder turns the listener callbacks of both player view types into one ordered list of
 * strings, so a test can compare whole sequences.
 */
package jp.co.privonia.gnadsdk;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.videoplayer.GNSVideoPlayerListener;
import jp.co.privonia.gnadsdk.videoplayer.GNSVideoPlayerView;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerListener;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** VAST documents served by the test server, and the device's part of playing their video. */
public final class VastFixture {

    private VastFixture() {
    }

    /** Records a video player listener's calls as "event" strings, and the last error. */
    public static class Recorder implements GNSVideoPlayerListener, GNSNativeVideoPlayerListener {
        /**
         * A CopyOnWriteArrayList, so a test can poll the list with no lock while callbacks add to
         * it. Each entry is one of close, complete, setting, start or fail:<code>.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The exception from the most recent onVideoFailWithError of either view type; volatile so
         * a polling thread sees the write.
         */
        public volatile GNSException error;

        private void add(String event) {
            events.add(event);
        }

        /**
         * Sets error before adding the event, so a waiter that sees fail:<code> in the list also
         * sees the matching exception.
         */
        private void fail(GNSException e) {
            error = e;
            events.add("fail:" + e.getCode());
        }

        /**
         * Each pair of overloads, for the standard and the native player view, records the same
         * string, so one recorder serves both players.
         */
        @Override
        public void onVideoClose(GNSVideoPlayerView view) {
            add("close");
        }

        @Override
        public void onVideoClose(GNSNativeVideoPlayerView view) {
            add("close");
        }

        @Override
        public void onVideoPlayComplete(GNSVideoPlayerView view) {
            add("complete");
        }

        @Override
        public void onVideoPlayComplete(GNSNativeVideoPlayerView view) {
            add("complete");
        }

        @Override
        public void onVideoFailWithError(GNSVideoPlayerView view, GNSException e) {
            fail(e);
        }

        @Override
        public void onVideoFailWithError(GNSNativeVideoPlayerView view, GNSException e) {
            fail(e);
        }

        @Override
        public void onVideoReceiveSetting(GNSVideoPlayerView view) {
            add("setting");
        }

        @Override
        public void onVideoReceiveSetting(GNSNativeVideoPlayerView view) {
            add("setting");
        }

        @Override
        public void onVideoStartPlaying(GNSVideoPlayerView view) {
            add("start");
        }

        @Override
        public void onVideoStartPlaying(GNSNativeVideoPlayerView view) {
            add("start");
        }
    }

    /** An InLine VAST with every tracking event, macros, a click-through and an end card image. */
    public static String inline(TestSupport.Server s, String mediaType) {
        // Builds a 30 s linear creative with creativeView, start, quartile, midpoint, complete and
        // a 5 s progress tracker, each on its own server path. The [ERRORCODE], [TIMESTAMP],
        // [CONTENTPLAYHEAD] and ${inview_ratio} macros are left in for the player to fill in. The
        // ampersand in the start URL is written as &amp; because it sits inside XML text.
        // mediaType goes straight into the MediaFile type attribute, so a test can pick which type
        // is offered.
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine>"
                + "<Error>" + s.url("/error") + "?code=[ERRORCODE]</Error>"
                + "<Impression>" + s.url("/imp") + "?ts=[TIMESTAMP]</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:30</Duration><TrackingEvents>"
                + "<Tracking event=\"creativeView\">" + s.url("/creativeView") + "</Tracking>"
                + "<Tracking event=\"start\">" + s.url("/start") + "?ph=[CONTENTPLAYHEAD]&amp;ivr=${inview_ratio}</Tracking>"
                + "<Tracking event=\"firstQuartile\">" + s.url("/q1") + "</Tracking>"
                + "<Tracking event=\"midpoint\">" + s.url("/mid") + "</Tracking>"
                + "<Tracking event=\"thirdQuartile\">" + s.url("/q3") + "</Tracking>"
                + "<Tracking event=\"complete\">" + s.url("/complete") + "</Tracking>"
                + "<Tracking event=\"progress\" offset=\"00:00:05\">" + s.url("/p5s") + "</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>https://advertiser.example/lp?ts=[TIMESTAMP]</ClickThrough>"
                + "<ClickTracking>" + s.url("/click") + "</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"" + mediaType + "\" width=\"640\" height=\"360\">" + s.url("/video.mp4") + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>"
                + "<Extensions><Extension><EndCards><EndCard>" + s.url("/end.png") + "</EndCard></EndCards></Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }

    /** Serves the video, the end card and an icon, and gives the cached video the metadata a real mp4 has. */
    public static void serveMedia(TestSupport.Server s) throws Exception {
        // The video body is 4096 zero bytes; the 30 s duration comes from prepare, not from this
        // file.
        s.answer("/video.mp4", new MockResponse().setBody(new Buffer().write(new byte[4096])));
        // Reuses a PNG bundled with the SDK for both images. clone() gives each response its own
        // Buffer, because reading an okio Buffer drains it.
        try (InputStream png = GNSCacheService.class.getResourceAsStream("/jp/co/privonia/gnadsdk/internal/videoplayer/close.png")) {
            Buffer image = new Buffer().readFrom(png);
            s.answer("/end.png", new MockResponse().setBody(image.clone()));
            s.answer("/icon.png", new MockResponse().setBody(image));
        }
        // Registers metadata under the path of the disk-cached copy, not the URL. Keys 18 and 19
        // are MediaMetadataRetriever's video width and height, so code that reads the cached file
        // finds 640 x 360, matching the MediaFile attributes.
        String path = GNSCacheService.getFilePathDiskCache(s.url("/video.mp4"));
        ShadowMediaMetadataRetriever.addMetadata(path, 18, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, 19, "360");
    }

    /**
     * Depth-first search that returns the first VideoView in child order, or null when the tree
     * holds none.
     */
    public static VideoView videoViewOf(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoViewOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device has prepared the 30 s video that the VideoView was given. */
    public static MediaPlayer prepare(VideoView videoView) throws Exception {
        // Uses the path the SDK gave the VideoView, so it must run after the player has set its
        // video.
        String path = shadowOf(videoView).getVideoPath();
        // Registers a 30000 ms duration for that path with ShadowMediaPlayer, so the MediaPlayer
        // below can be prepared under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Hands the prepared player to the VideoView's own OnPreparedListener, as the device would
        // after preparing. The test fails here if the SDK has not set a listener yet.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return player;
    }
}
