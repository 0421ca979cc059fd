/*
 * Reads the app's label and package name from a Context.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;

/**
 * 端末・アプリ情報の取得
 */
public class GNSTermUtil {

    /**
     * アプリ名(アプリケーションのラベル)
     */
    public static String getAppName(Context context) {
        // loadLabel resolves the label through the PackageManager, and toString turns it into
        // plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
