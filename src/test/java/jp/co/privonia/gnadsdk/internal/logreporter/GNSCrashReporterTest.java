/*
 * Robolectric tests of the crash reporter. After install, uncaught exceptions go through the
 * reporter, which stores a JSON log for crashes it counts as the SDK's in the
 * privonia_crashlogs.dat preferences and tries to send it. The exception is passed on to the
 * handler that was there before, whether or not it was reported. Each test puts in a recording
 * handler first, so it can check what was passed on, while GNSPreference holds the queue of stored
 * logs.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.privonia.gnadsdk.TestSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GNSCrashReporterTest {

    /**
     * Saved when the test instance is built, so tearDown can put back the handler that was there
     * before this test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Set before any install, so the reporter hands exceptions on to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private JSONArray storedLogs() {
        try {
            // Reads the raw stored queue, or an empty array when nothing was stored.
            return new JSONArray(app.getSharedPreferences("privonia_crashlogs.dat", Context.MODE_PRIVATE).getString("GN_KEY_LOGS", "[]"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void crashInstalled(Throwable crash) throws Exception {
        TestSupport.resetSingletons();
        GNSCrashReporter.install(app);
        // Calls the installed handler directly on this thread, so no real thread has to die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    }

    @Test
    public void sdkCrashIsLoggedKeptAfterAFailedSendAndPassedOn() throws Exception {
        GNSCrashReporter.install(app);
        // A real thread dying runs the default handler. The lambda lives in a jp.co.privonia
        // class, so the stack trace places the crash in the SDK.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("sdk broke");
        });
        thread.start();
        thread.join();

        assertEquals("sdk broke", passedOn.get(0).getMessage());
        // The log is written after the crash is passed on, so this waits for it. It stays stored
        // because the send does not succeed here.
        TestSupport.waitUntil(() -> GNSPreference.getInstance(app).getLogCount() == 1);
        JSONObject log = new JSONObject(storedLogs().getString(0));
        assertEquals("sdk broke", log.getString("crash_detail"));
        assertEquals(app.getPackageName(), log.getString("package_name"));
        assertEquals("8.5.4", log.getString("sdk_ver"));
        assertTrue(log.getString("log").contains("jp.co.privonia"));
        assertFalse(log.has("aaid"));
    }

    @Test
    public void onlySdkCrashesAreReported() throws Exception {
        Throwable foreign = new RuntimeException("app broke");
        // A single frame outside the SDK package, so this crash is not reported.
        foreign.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.App", "run", "App.java", 1)});
        crashInstalled(foreign);
        // The trace of this one is in the test's package, yet it is not reported; its message
        // names UnityPlayer.
        crashInstalled(new RuntimeException("UnityPlayer broke"));
        Bundle metaData = new Bundle();
        // With GNSLogReportEnabled false, even the third crash is not stored.
        metaData.putBoolean("GNSLogReportEnabled", false);
        TestSupport.setMetaData(app, metaData);
        crashInstalled(new RuntimeException("sdk broke"));

        assertEquals(3, passedOn.size());
        // A fixed wait, because there is no event to poll for when nothing should be stored.
        Thread.sleep(1000);
        assertEquals(0, GNSPreference.getInstance(app).getLogCount());
    }

    @Test
    public void keepsTheTenNewestLogsOldestFirst() {
        GNSPreference preference = GNSPreference.getInstance(app);
        // Eleven logs, then an empty one. The empty string is not stored and log0 is dropped to
        // keep ten, so the oldest left is log1.
        for (int i = 0; i < 11; i++) {
            preference.addLog("log" + i);
        }
        preference.addLog("");
        assertEquals(10, preference.getLogCount());
        assertEquals("log1", preference.popLog());
    }

    @Test
    public void storedLogsAreSentAgainOnTheNextStart() throws Exception {
        app.getSharedPreferences("privonia_crashlogs.dat", Context.MODE_PRIVATE).edit()
                .putString("GN_KEY_LOGS", "[\"first\",\"second\"]").commit();
        GNSCrashReporter.install(app);

        // the oldest is sent first, and stored again behind the other when the send fails
        TestSupport.waitUntil(() -> "[\"second\",\"first\"]".equals(storedLogs().toString()));
        // Waits for the sending threads to end so they do not run on into the next test.
        TestSupport.waitForThreadsToEnd("GNSConnectionTask");
    }
}
