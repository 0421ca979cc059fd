/*
 * Filters SDK log output by a minimum Android log level kept in a process-wide singleton. The
 * level starts at INFO and is replaced by an int from the app manifest's meta-data when
 * setManifestMetaData is called. Until then, calls use the default. Each method logs only when the
 * stored level is at or below its own threshold. The debug_ variants print at info, warning or
 * error level, but pass only when the level is DEBUG or lower.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * SDKのログ出力クラス
 * 出力レベルはアプリのmanifestのmeta-data "GNAdLogPriority"(android.util.Logのレベル)で指定する
 */
public class GNAdLogger {

    /**
     * Created lazily by getInstance and then shared by the whole process.
     */
    private static GNAdLogger instance;

    /** 出力するログの最低レベル */
    private int priority = Log.INFO;

    public static synchronized GNAdLogger getInstance() {
        if (instance == null) {
            instance = new GNAdLogger();
        }
        return instance;
    }

    /**
     * manifestのmeta-dataから出力レベルを読み込む
     *
     * @param context Context
     */
    public void setManifestMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.containsKey("GNAdLogPriority")) {
                // Example: a value of 5 (Log.WARN) silences i and every debug method, while w and
                // e still print. A value of 3 (Log.DEBUG) lets every method through.
                priority = metaData.getInt("GNAdLogPriority");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the level already in place is kept.
            Log.w("GNAdLogger", "meta-data not found: " + e.getMessage());
        }
    }

    public int getPriority() {
        return priority;
    }

    public void i(String tag, String msg) {
        if (priority <= Log.INFO) {
            // String.valueOf turns a null message into the text null instead of passing null to
            // Log.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public void w(String tag, String msg) {
        if (priority <= Log.WARN) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public void e(String tag, String msg) {
        if (priority <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public void debug(String tag, String msg) {
        if (priority <= Log.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public void debug_i(String tag, String msg) {
        if (priority <= Log.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public void debug_w(String tag, String msg) {
        if (priority <= Log.DEBUG) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public void debug_e(String tag, String msg) {
        if (priority <= Log.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
