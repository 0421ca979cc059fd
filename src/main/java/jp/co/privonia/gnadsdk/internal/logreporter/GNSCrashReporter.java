/*
 * Installs a process-wide uncaught-exception handler. That handler turns crashes whose stack trace
 * mentions the SDK's package into JSON reports, hands them to GNSConnectionManager, and then
 * passes the crash on to the handler that was the default before. The single instance gathers
 * report fields ahead of time: a background thread loads the advertising ID and a post to the main
 * looper fetches the user agent, so the crash path only reads stored strings. Some crashes go
 * straight on to the previous handler without a report: one arriving after a crash has already
 * been handled, one arriving while reporting is disabled, and one whose trace contains the
 * excluded marker strings.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSTermUtil;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

// To install the handler, call GNSCrashReporter.install(Context).

public class GNSCrashReporter {
    private ExceptionReportingHandler exceptionHandler;

    private GNSConnectionManager connectionManager;
    /**
     * Held weakly, so the reporter does not keep the context from being collected, and get() can
     * return null.
     */
    private WeakReference<Context> contextRef;
    private static GNSCrashReporter instance;
    private GNAdLogger logger;
    private GNSEnv env;
    /**
     * Both fields are filled asynchronously after construction; a crash before that reports empty
     * strings, and an empty advertisingId leaves the aaid field out.
     */
    private String advertisingId = "";
    private String userAgent = "";

    private GNSCrashReporter(Context context) {
        this.contextRef = new WeakReference<>(context);
        // ログ出力用ライブラリの呼び出し
        logger = GNAdLogger.getInstance();
        logger.setManifestMetaData(context);
        // 環境表示ライブラリの呼び出し
        env = GNSEnv.getInstance();
        env.init(context);
        exceptionHandler = new ExceptionReportingHandler();
        connectionManager = GNSConnectionManager.getInstance(context);

        // Loads the advertising ID off the calling thread.
        Thread t = new Thread(loadAdvertisingIdRunnable);
        t.start();

        // Reads the user agent on the main looper, once the work already queued there has run.
        Handler h = new Handler(this.contextRef.get().getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (contextRef != null) {
                    userAgent = GNUtil.getUserAgent(contextRef.get());
                }
            }
        });
    }

    /**
     * Creates the instance on first use and makes its handler the default; that handler chains to
     * whatever default was set when the instance was created.
     */
    public static void install(Context context) {
        GNSCrashReporter.getInstance(context).setAsDefaultHandler();
    }

    public synchronized static GNSCrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new GNSCrashReporter(context);
        }
        return instance;
    }

    private void setAsDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    private Runnable loadAdvertisingIdRunnable = new Runnable() {
        @Override
        public void run() {
            if (contextRef != null) {
                // When the ID is disabled, the field stays empty, so buildCrashLog omits aaid.
                if (GNSPrefUtil.isAdvertisingIdDisabled(contextRef.get())) {
                    advertisingId = "";
                } else {
                    advertisingId = GNSPrefUtil.getAdvertisingId(contextRef.get());
                }
            }
        }
    };

    private class ExceptionReportingHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler previousHandler;
        /**
         * Set on the first crash and never cleared, so every later crash, including one thrown
         * while a report is being built, goes straight to the previous handler.
         */
        private boolean handlingCrash = false;
        ExceptionReportingHandler() {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(Thread t, Throwable e) {
            if (handlingCrash) {
                logger.debug("GNSCrashReporter", "crash caused by handler, ignoring");
                previousHandler.uncaughtException(t, e);
                return;
            }
            logger.debug("GNSCrashReporter", "crash detected.");
            handlingCrash = true;
            if (!env.isLogReportEnabled()) {
                previousHandler.uncaughtException(t, e);
                return;
            }
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String report = stringWriter.toString();

            // Reports only traces that mention the SDK package and contain neither excluded
            // marker; other crashes pass on untouched.
            if (report.contains("jp.co.privonia")
                    && !report.contains("Unity")
                    && !report.contains("unity")) {
                String crashLog = buildCrashLog(e);

                if (crashLog == null) {
                    logger.debug("GNSCrashReporter", "Error while generating log, calling default exception handler");
                    previousHandler.uncaughtException(t, e);
                    return;
                }
                // sendCrashLog only starts a thread, so the previous handler is called without
                // waiting for the upload to finish.
                connectionManager.sendCrashLog(crashLog);
                logger.debug("GNSCrashReporter", "Calling default uncaught exception handler");
                previousHandler.uncaughtException(t, e);
            } else {
                logger.debug("GNSCrashReporter", "Crash suspected not to be caused by GNAdSDK, ignoring crash");
                previousHandler.uncaughtException(t, e);
                return;
            }
        }
    }

    /**
     * Builds the report as one JSON object holding the exception class, message, full stack trace,
     * app and device fields, and the local time with zone offset. It returns null if building the
     * JSON fails, and the handler then skips the upload.
     */
    private String buildCrashLog(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        String trace = stringWriter.toString();
        String log = null;
        Date nowDate = new Date();
        String simpleDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z")).format(nowDate);

        try {
            Context context = contextRef.get();
            JSONObject json = new JSONObject();
            json.put("api_ver", "1.0.1")
                    .put("os", "Android")
                    .put("sdk_ver", "8.5.4")
                    .put("crash_name", e.getClass().getName())
                    .put("crash_detail", e.getMessage())
                    .put("log", trace)
                    .put("app_name", GNSTermUtil.getAppName(context))
                    .put("package_name", GNSTermUtil.getPackageName(context))
                    .put("user_agent", userAgent)
                    .put("model", Build.DEVICE + " " + Build.MODEL)
                    .put("crash_time", simpleDate);
            // aaid is added only when a non-empty ID was loaded.
            if (!advertisingId.equals( "")) {
                json.put("aaid", advertisingId);
            }
            log = json.toString();
            logger.debug("GNSCrashReporter", "Created crash log:\n" + json.toString(4));
        } catch (JSONException jsonException) {
            log = null;
        }

        return log;
    }
}
