/*
 * Holds screen-density conversions, a network check, an empty-string test and the default WebView
 * user agent.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

/**
 * SDK共通のユーティリティ
 */
public class GNUtil {

    /**
     * pxをdpに変換する
     */
    public static int convertPxToDp(int px, Context context) {
        // Divides by display density and rounds. Example: 75 px at density 2.0 is 37.5, which
        // rounds to 38 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * dpをpxに変換する
     */
    public static int convertDpToPx(int dp, Context context) {
        // Example: 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * ネットワーク接続確認
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 端末標準のUser-Agentを取得
     */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
