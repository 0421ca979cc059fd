/*
 * Reads and writes SDK values in one private SharedPreferences file. Numeric accessors take any
 * key, string reads default to "", and failed media URLs are kept as a string set.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * SDKのSharedPreferences
 */
public class GNSPrefUtil {

    private static final String PREF_NAME = "privonia_sdk";
    private static final String KEY_ERROR_MEDIA_URLS = "error_media_urls";
    private static final String KEY_MEDIATION_URL = "mediation_url";
    private static final String KEY_ADVERTISING_ID = "advertising_id";
    private static final String KEY_ADVERTISING_ID_DISABLED = "advertising_id_disabled";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk asynchronously, but a read right after already sees the new value
        // in memory.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * @return 未設定の場合は""
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * 再生に失敗したMediaFileのURLを登録する
     */
    public static void saveErrorMediaUrl(Context context, String url) {
        // The stored set is copied before adding, since a set returned by getStringSet must not be
        // modified. Adding a URL already present changes nothing.
        Set<String> urls = new HashSet<>(getErrorMediaUrls(context));
        urls.add(url);
        prefs(context).edit().putStringSet(KEY_ERROR_MEDIA_URLS, urls).apply();
    }

    public static Set<String> getErrorMediaUrls(Context context) {
        // Nothing stored gives an empty set.
        return prefs(context).getStringSet(KEY_ERROR_MEDIA_URLS, new HashSet<String>());
    }

    public static String getMediationUrl(Context context) {
        return getString(context, KEY_MEDIATION_URL);
    }

    public static String getAdvertisingId(Context context) {
        return getString(context, KEY_ADVERTISING_ID);
    }

    public static boolean isAdvertisingIdDisabled(Context context) {
        // False unless a value has been stored.
        return prefs(context).getBoolean(KEY_ADVERTISING_ID_DISABLED, false);
    }
}
