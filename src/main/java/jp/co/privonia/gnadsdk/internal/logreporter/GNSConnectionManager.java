/*
 * Sends stored and fresh crash logs to the crash-report endpoint, one request per background
 * thread. On creation, the single instance starts a thread that drains logs kept in GNSPreference,
 * waiting 5 seconds before each send. The drain continues while logs remain, fewer than 5 failures
 * have been counted, and no stop was requested. Each request's callback settles its outcome: a 200
 * is success, a 400 counts a failure, and any other code, including -1 for a failed request, puts
 * the log back in the store and stops the drain.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

class GNSConnectionManager {
    private GNSEnv env;
    private static GNSConnectionManager instance;
    private GNAdLogger logger;
    private GNSPreference preference;
    /**
     * Request callback threads write these fields while the drain loop reads them; volatile makes
     * those writes visible across threads.
     */
    private volatile int failureCount = 0;
    private volatile boolean stopRequested = false;

    private GNSConnectionManager(Context context) {
        env = GNSEnv.getInstance();
        env.init(context);

        logger = GNAdLogger.getInstance();
        preference = GNSPreference.getInstance(context);
        logger.debug("GNSConnectionManager", "StoredLogs=" + preference.getLogCount());
        logger.debug("GNSConnectionManager", "GnsEnv=" + env.isLogReportEnabled());
        // Drains only when logs are stored and log reporting is enabled in the environment.
        if (preference.getLogCount() > 0 && env.isLogReportEnabled()) {
            logger.debug("GNSConnectionManager", "thread start");
            Thread loadLogThread = new Thread(flushRunnable);
            loadLogThread.start();
        }
    }

    /**
     * Creates the one instance lazily; synchronized so that concurrent first calls create only
     * one, and only the first call's context is used.
     */
    static synchronized GNSConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new GNSConnectionManager(context);
        }

        return instance;
    }

    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any earlier stop request before the loop begins.
            stopRequested = false;
            while (preference.getLogCount() > 0 && failureCount < 5 && !stopRequested) {
                try {
                    // An interrupt only cuts the 5-second wait short; the send still follows.
                    TimeUnit.MILLISECONDS.sleep(5000);
                } catch (InterruptedException ignore) {

                }
                // Sends are started asynchronously, so the loop conditions see a callback's stop
                // or failure only on a later pass.
                final String body = preference.popLog();
                sendCrashLog(body);
            }
        }
    };

    /**
     * Starts a GNSConnectionTask on a new thread with the log as its body, choosing the test or
     * production endpoint from the environment, and returns without waiting; exceptions during
     * setup are only logged.
     */
    void sendCrashLog(final String body) {
        try {
            final GNSConnectionTask task = new GNSConnectionTask();
            task.setBody(body);

            if (env.isTestEnv()) {
                task.setUrl("https://sdklog-test.adsdk.example/androidCrashReport");
            } else {
                task.setUrl("https://sdklog.adsdk.example/androidCrashReport");
            }

            task.setCallback(new GNSConnectionTask.CallbackInterface() {
                @Override
                public void onResponse() {
                    int responseCode = task.getResponseCode();
                    logger.debug("GNSConnectionManager", "callback responseCode=" + responseCode);
                    if (responseCode == 200 || responseCode == 400) {
                        if (responseCode == 500) {
                            stopRequested = true;
                        } else if (responseCode != 200) {
                            ++ failureCount;
                        }
                    } else {
                        // The log goes back to the end of the store to be sent later, and
                        // stopRequested ends the drain loop.
                        preference.addLog(body);
                        stopRequested = true;
                    }
                }
            });
            Thread crashlogThread = new Thread(task);
            crashlogThread.start();
        } catch (Exception ignore) {
            logger.e("GNSConnectionManager", "ignore=" + ignore.getMessage());
        }
    }
}
