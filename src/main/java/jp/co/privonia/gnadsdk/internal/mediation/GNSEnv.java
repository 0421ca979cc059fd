/*
 * Holds SDK environment switches in a process-wide singleton, read from manifest meta-data by the
 * first init call. The defaults are log reporting on, test mode off and no staging URL. They stay
 * in place when meta-data is absent or the package cannot be found.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * SDKの動作環境。アプリのmanifestのmeta-dataから一度だけ読み込む
 * (GNSLogReportEnabled, GNSTestEnv, GNSStagingUrl)
 */
public class GNSEnv {

    private static GNSEnv instance;

    private boolean initialized = false;
    private boolean logReportEnabled = true;
    private boolean testEnv = false;
    private String stagingUrl = "";
    private Activity activity;

    public static synchronized GNSEnv getInstance() {
        if (instance == null) {
            instance = new GNSEnv();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // Set before reading, so a failed lookup is not retried by later calls.
        initialized = true;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                // Absent keys fall back to these defaults. A missing staging URL reads as an empty
                // string, which isStaging treats as not staging.
                logReportEnabled = metaData.getBoolean("GNSLogReportEnabled", true);
                testEnv = metaData.getBoolean("GNSTestEnv", false);
                stagingUrl = metaData.getString("GNSStagingUrl", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            GNAdLogger.getInstance().w("GNSEnv", "meta-data not found: " + e.getMessage());
        }
    }

    public boolean isLogReportEnabled() {
        return logReportEnabled;
    }

    public boolean isTestEnv() {
        return testEnv;
    }

    /**
     * meta-dataでステージングURLが指定されている場合はステージング
     */
    public boolean isStaging() {
        return !stagingUrl.isEmpty();
    }

    public String getStagingUrl() {
        return stagingUrl;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
