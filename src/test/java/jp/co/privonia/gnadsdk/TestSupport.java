package jp.co.privonia.gnadsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared set-up for the tests: a local HTTPS server, the network state, meta-data, waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A local HTTPS server answering per path what the test gives (else 200, empty); it records every request. */
    public static class Server extends Dispatcher {
        public final MockWebServer server = new MockWebServer();
        /**
         * Copy-on-write because dispatch runs on the server's threads while the tests read the
         * list.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * Keyed by path without the query, whereas requests records the full path with its query.
         */
        private final java.util.Map<String, MockResponse> answers = new java.util.concurrent.ConcurrentHashMap<>();

        public Server() throws Exception {
            // The certificate names the canonical host name of localhost, so hostname checks on
            // server URLs pass.
            HeldCertificate localhost = new HeldCertificate.Builder()
                    .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName())
                    .build();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
            // Process-wide: every later HttpsURLConnection, including the SDK's, trusts this
            // certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
            server.setDispatcher(this);
            // Kept for waitUntil's failure message; the most recently created server wins.
            lastRequests = requests;
            server.start();
        }

        public Server answer(String path, MockResponse response) {
            answers.put(path, response);
            return this;
        }

        public Server answer(String path, String body) {
            return answer(path, new MockResponse().setBody(body));
        }

        public String url(String path) {
            return server.url(path).toString();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request.getPath());
            // encodedPath drops the query, so "/zone?zone_id=1" is answered by the "/zone" entry.
            MockResponse response = answers.get(request.getRequestUrl().encodedPath());
            return response != null ? response : new MockResponse();
        }

        /** Requests whose path starts with the prefix. */
        public long count(String prefix) {
            // Matches against path plus query, so a prefix can include query parameters.
            return requests.stream().filter(p -> p.startsWith(prefix)).count();
        }
    }

    public static List<String> lastRequests;

    /** Resets the SDK's process-wide singletons, which would otherwise outlive a test. */
    public static void resetSingletons() throws Exception {
        // Class and field names are looked up at run time, so a rename shows up only as
        // NoSuchFieldException here.
        for (String[] f : new String[][]{
                {"jp.co.privonia.gnadsdk.common.GNAdLogger", "instance"},
                {"jp.co.privonia.gnadsdk.internal.mediation.GNSEnv", "instance"},
                {"jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter", "instance"},
                {"jp.co.privonia.gnadsdk.internal.logreporter.GNSConnectionManager", "instance"},
                {"jp.co.privonia.gnadsdk.internal.logreporter.GNSPreference", "instance"},
                {"jp.co.privonia.gnadsdk.internal.cache.GNSCacheService", "diskLruCache"},
                {"jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAd", "playerView"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // Null static fields make the next getInstance or init start fresh.
            field.set(null, null);
        }
    }

    /** Puts the app's manifest meta-data, which Robolectric under Maven does not read. */
    public static void setMetaData(Context context, Bundle metaData) {
        // Replaces the whole meta-data bundle. Set it before GNSEnv.init, which reads the
        // meta-data only once.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Connects the active network with the type (ConnectivityManager.TYPE_*), or disconnects it with -1. */
    public static void setNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 leaves no active network, which both connectivity checks treat as not connected.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper, letting time pass, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time; requests: " + lastRequests);
            }
            // Advances the main looper 100 ms per round so that posted tasks run; the sleep lets
            // worker threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits until no thread of these names is alive: a task's worker thread ends with its work. */
    public static void waitForThreadsToEnd(String... names) throws InterruptedException {
        List<String> ended = List.of(names);
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> ended.contains(t.getName())));
    }

    /** Runs the main looper for a while, for checks that nothing happens. */
    public static void settle() throws InterruptedException {
        // 25 rounds give 2.5 s of looper time and about 0.5 s of real time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
