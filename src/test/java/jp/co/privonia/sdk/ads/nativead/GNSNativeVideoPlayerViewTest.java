/*
 * A Robolectric test checks that GNSNativeVideoPlayerView loads the VAST carried in a GNNativeAd's
 * vast_xml on a mobile network. After loading, the view must be ready and must have reported only
 * "setting". The media file must have been fetched exactly once from the mock server.
 */
package jp.co.privonia.sdk.ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;

import java.util.List;

import jp.co.privonia.gnadsdk.TestSupport;
import jp.co.privonia.gnadsdk.VastFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSNativeVideoPlayerViewTest {

    private TestSupport.Server server;

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    @Test
    public void loadsTheNativeAdsVast() throws Exception {
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A mobile network, unlike the Wi-Fi used by the player tests, must still allow the media
        // download.
        TestSupport.setNetwork(activity, ConnectivityManager.TYPE_MOBILE);
        GNSNativeVideoPlayerView view = new GNSNativeVideoPlayerView(activity);
        VastFixture.Recorder recorder = new VastFixture.Recorder();
        view.setListener(recorder);
        VastFixture.serveMedia(server);

        GNNativeAd ad = new GNNativeAd();
        ad.vast_xml = VastFixture.inline(server, "video/mp4");
        view.load(ad);
        TestSupport.waitUntil(() -> recorder.events.contains("setting"));

        assertTrue(view.isReady());
        assertEquals(List.of("setting"), recorder.events);
        assertEquals(1, server.count("/video.mp4"));
    }
}
