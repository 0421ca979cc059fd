/*
 * Robolectric tests of fullscreen interstitial loading through mediation. The GNSStagingUrl
 * metadata points the SDK's zone request at a local server, which answers with zone JSON naming
 * the ad sources, and the tests then check the listener events. Tests drive either the public
 * GNSFullscreenInterstitialAd or a GNSFullscreenInterstitialMediator directly, and they wait on
 * Recorder until a load either succeeds or fails. The network type, the start counts in shared
 * preferences and the ad's onStop/onStart calls are set by hand to reach particular paths.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.privonia.gnadsdk.TestSupport;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSMediationAdStartCnt;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GNSFullscreenInterstitialAdTest {

    /**
     * A new server is created for each test and shut down in tearDown.
     */
    private TestSupport.Server server;
    private Activity activity;
    /**
     * One recorder is shared by every ad and mediator a test creates, so events from several loads
     * pile up in one list unless the test clears it.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Unlike VastFixture.Recorder, present and close events carry the ad network name, for example
     * present:StubNetwork.
     */
    static class Recorder implements GNSFullscreenInterstitialAdListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile GNSException error;

        @Override
        public void fullscreenInterstitialAdDidReceiveAd() {
            events.add("received");
        }

        @Override
        public void didFailToLoadWithError(GNSException e) {
            error = e;
            events.add("fail:" + e.getCode());
        }

        @Override
        public void fullscreenInterstitialAdWillPresentScreen(String adnetworkName) {
            events.add("present:" + adnetworkName);
        }

        @Override
        public void fullscreenInterstitialAdDidClose(String adnetworkName) {
            events.add("close:" + adnetworkName);
        }

        /**
         * True once a load has ended either way: success shows up in the event list, and failure
         * shows up through error.
         */
        boolean ended() {
            return events.contains("received") || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new TestSupport.Server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        // Sends zone requests to the test server, where they arrive as /zone?zone_id=<id>.
        metaData.putString("GNSStagingUrl", server.url("/zone"));
        TestSupport.setMetaData(activity, metaData);
        // Tests start on a mobile network; oneByOneOnMobileAllAtOnceOnWifi shows how this limits
        // the adapters that start.
        TestSupport.setNetwork(activity, ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    /** A zone answer; each source is "asid:adnetworkName". */
    private static String zone(String fields, String... sources) {
        // Example: zone("", "11:StubNetwork") gives
        // {"zone":{"sources":[{"asid":"11","adnetwork_name":"StubNetwork"}]}}, and zone("") gives
        // an empty sources array. fields is spliced in raw just before sources, so unless it is
        // empty it must end with a comma. A source with no colon makes s[1] throw.
        StringBuilder json = new StringBuilder("{\"zone\":{" + fields + "\"sources\":[");
        for (int i = 0; i < sources.length; i++) {
            String[] s = sources[i].split(":");
            json.append(i > 0 ? "," : "").append("{\"asid\":\"").append(s[0]).append("\",\"adnetwork_name\":\"").append(s[1]).append("\"}");
        }
        return json.append("]}}").toString();
    }

    private GNSFullscreenInterstitialAd newAd() {
        GNSFullscreenInterstitialAd ad = new GNSFullscreenInterstitialAd("z1", activity);
        ad.setFullscreenInterstitialAdListener(recorder);
        return ad;
    }

    private GNSFullscreenInterstitialMediator loadedMediator() throws Exception {
        // The ad made here is discarded; the mediator below is built on its own with the same zone
        // id and listener.
        newAd();
        GNSFullscreenInterstitialMediator mediator = new GNSFullscreenInterstitialMediator(activity, "z1", "");
        mediator.setAdListener(recorder);
        mediator.loadRequest();
        // Waits until the load ends, then lets pending work settle so every adapter the load
        // starts is counted.
        TestSupport.waitUntil(recorder::ended);
        TestSupport.settle();
        return mediator;
    }

    @Test
    public void loadsThroughMediationShowsAndCloses() throws Exception {
        server.answer("/zone", zone("", "11:StubNetwork"));
        GNSFullscreenInterstitialAd ad = newAd();

        assertTrue(ad.loadRequest());
        TestSupport.waitUntil(recorder::ended);
        assertTrue(ad.canShow());
        assertTrue(ad.show());
        // Waits for all three events, because the close arrives after show returns.
        TestSupport.waitUntil(() -> recorder.events.size() == 3);

        assertEquals(List.of("received", "present:StubNetwork", "close:StubNetwork"), recorder.events);
        assertFalse(ad.canShow());
        // Only one zone request is made: show and close do not fetch the zone again.
        assertEquals(List.of("/zone?zone_id=z1"), server.requests);
    }

    /** The adapters the mediator has created for the zone's sources. */
    private static List<?> workers(GNSAdMediator mediator) throws Exception {
        // Reads the private workerAdaptees field by reflection, so renaming that field breaks this
        // helper at run time, not at compile time.
        Field field = GNSAdMediator.class.getDeclaredField("workerAdaptees");
        field.setAccessible(true);
        return (List<?>) field.get(mediator);
    }

    @Test
    public void oneByOneOnMobileAllAtOnceOnWifi() throws Exception {
        server.answer("/zone", zone("", "1:StubNetwork", "2:StubNetwork"));
        // On mobile only the first of two sources gets an adapter; on Wi-Fi both do.
        assertEquals(1, workers(loadedMediator()).size());

        // Cleared so the second loadedMediator waits for its own result; otherwise the earlier
        // received would end the wait at once.
        recorder.events.clear();
        TestSupport.setNetwork(activity, ConnectivityManager.TYPE_WIFI);
        GNSFullscreenInterstitialMediator mediator = loadedMediator();
        assertEquals(2, workers(mediator).size());
        // The first ready adapter is still asid 1, so the zone's source order is kept when both
        // load together.
        assertEquals("1", mediator.getReadyAdaptees().get(0).mAsid);
    }

    @Test
    public void sourceWithoutAdapterFallsThroughToTheNext() throws Exception {
        // Missing has no adapter, so the mediator moves on to StubNetwork and reports one
        // received, with no failure for the first source.
        server.answer("/zone", zone("", "1:Missing", "2:StubNetwork"));
        GNSFullscreenInterstitialMediator mediator = loadedMediator();

        assertEquals(List.of("received"), recorder.events);
        assertEquals("2", mediator.getReadyAdaptees().get(0).mAsid);

        // destroy empties the ready list.
        mediator.destroy();
        assertTrue(mediator.getReadyAdaptees().isEmpty());
    }

    @Test
    public void everySourceFailingReportsTheLastError() throws Exception {
        // Both sources lack adapters; the error reported carries the last source's name, Absent.
        server.answer("/zone", zone("", "1:Missing", "2:Absent"));
        newAd().loadRequest();
        TestSupport.waitUntil(recorder::ended);

        assertEquals(GNSException.ERR_ADNW_INIT_FAILED, recorder.error.getCode());
        assertEquals("Absent", recorder.error.getAdnetworkName());

        // a reward video adapter newer than 6.4.2 counts as compatible, so its absence is an init failure
        activity.getSharedPreferences("privonia_sdk", Context.MODE_PRIVATE).edit().putString("RewardVideo", "6.10.0").commit();
        // The zone type RewardVideo matches the preference key written above. error is reset so
        // the wait below stops only on this load's failure.
        server.answer("/zone", zone("\"zone_type\":\"RewardVideo\",", "1:Missing"));
        recorder.error = null;
        newAd().loadRequest();
        TestSupport.waitUntil(recorder::ended);
        assertEquals(GNSException.ERR_ADNW_INIT_FAILED, recorder.error.getCode());
    }

    @Test
    public void showCountsStartsAndTheViewLimitStopsLoading() throws Exception {
        // A view limit of 1 per 60 minutes: one show uses it up, so the next load fails. The
        // 3600000 ms checked below is those 60 minutes.
        server.answer("/zone", zone("\"view_limit_count\":1,\"reset_interval_minutes\":60,", "1:StubNetwork"));
        GNSFullscreenInterstitialAd ad = newAd();
        ad.loadRequest();
        TestSupport.waitUntil(recorder::ended);
        ad.show();
        TestSupport.waitUntil(() -> recorder.events.contains("close:StubNetwork"));
        assertEquals(1, GNSMediationAdStartCnt.getStartCount(activity, "FullscreenInterstitial", 3600000L));

        ad.loadRequest();
        TestSupport.waitUntil(() -> recorder.error != null);
        assertEquals(GNSException.ERR_AD_SHOW_LIMIT_OVER, recorder.error.getCode());
    }

    @Test
    public void startCountRestartsAfterTheResetInterval() {
        // The first start is stored as two hours ago with a count of 5. An interval of 0 returns
        // the count unchanged, while a one-hour interval has run out and reads 0.
        GNSPrefUtil.putLong(activity, "FullscreenInterstitial_start_cnt_first_unixtime", System.currentTimeMillis() - 7200000L);
        GNSPrefUtil.putInt(activity, "FullscreenInterstitial_start_cnt", 5);
        assertEquals(5, GNSMediationAdStartCnt.getStartCount(activity, "FullscreenInterstitial", 0));
        assertEquals(0, GNSMediationAdStartCnt.getStartCount(activity, "FullscreenInterstitial", 3600000L));

        // Incrementing after the window has run out starts a new window at 1, not 6.
        GNSMediationAdStartCnt.incrementStartCount(activity, "FullscreenInterstitial", 3600000L);
        assertEquals(1, GNSMediationAdStartCnt.getStartCount(activity, "FullscreenInterstitial", 3600000L));
    }

    @Test
    public void zoneAnswersThatGiveNoAd() throws Exception {
        // Each row pairs a zone answer with the error it must produce: HTTP 500, a body without
        // zone, a zone with no sources, and a delivery_rate of 0.
        Object[][] cases = {
                {new MockResponse().setResponseCode(500), GNSException.ERR_STATUS_CODE_IS_NOT_OK},
                {new MockResponse().setBody("{}"), GNSException.ERR_NO_EXISTS_ZONE_INFO},
                {new MockResponse().setBody(zone("")), GNSException.ERR_NO_EXISTS_ZONE_SOURCES},
                {new MockResponse().setBody(zone("\"delivery_rate\":0,", "1:StubNetwork")), GNSException.ERR_AD_SHOW_RATE},
        };
        GNSFullscreenInterstitialAd ad = newAd();
        for (Object[] c : cases) {
            server.answer("/zone", (MockResponse) c[0]);
            // Reset before each load so the wait stops on this row's error, not on the one before.
            recorder.error = null;
            ad.loadRequest();
            TestSupport.waitUntil(() -> recorder.error != null);
            assertEquals(c[1], recorder.error.getCode());
        }

        // With network type -1, loadRequest fails at once: it returns false and the error is
        // already set when it returns, so there is no wait.
        TestSupport.setNetwork(activity, -1);
        recorder.error = null;
        assertFalse(ad.loadRequest());
        assertEquals(GNSException.ERR_NETWORK_ERROR, recorder.error.getCode());
    }

    @Test
    public void showFailsWhenNotReadyOrAlreadyPlaying() throws Exception {
        server.answer("/zone", zone("", "1:StubNetwork"));
        GNSFullscreenInterstitialAd ad = newAd();
        // show before any load fails with ERR_AD_SHOW_CANNOT, reported through
        // didFailToLoadWithError.
        assertFalse(ad.show());
        assertEquals(GNSException.ERR_AD_SHOW_CANNOT, recorder.error.getCode());

        ad.loadRequest();
        TestSupport.waitUntil(() -> recorder.events.contains("received"));
        assertTrue(ad.show());
        // A second show while the first is still playing is refused with ERR_AD_SHOW_PLAYING.
        assertFalse(ad.show());
        assertEquals(GNSException.ERR_AD_SHOW_PLAYING, recorder.error.getCode());
    }

    @Test
    public void loadMovedToTheBackgroundNotifiesOnlyAfterReturning() throws Exception {
        server.answer("/zone", zone("", "1:StubNetwork"));
        GNSFullscreenInterstitialAd ad = newAd();
        ad.loadRequest();
        // onStop just after loadRequest holds back the result: nothing arrives even after
        // settling, and onStart releases the received event.
        ad.onStop();
        TestSupport.settle();
        assertTrue(recorder.events.isEmpty());

        ad.onStart();
        TestSupport.waitUntil(recorder::ended);
        assertEquals(List.of("received"), recorder.events);
        assertTrue(ad.canShow());
    }
}
