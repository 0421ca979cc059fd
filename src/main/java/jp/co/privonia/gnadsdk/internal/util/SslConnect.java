/*
 * Helpers for TLS on HTTPS connections. One replaces a connection's socket factory with one from a
 * newly built TLS context; the other asks Google Play services to update the device's security
 * provider.
 */
package jp.co.privonia.gnadsdk.internal.util;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SslConnect {

    /**
     * プラットフォーム標準の証明書検証でSSL接続を設定.
     *
     * @param connection connection
     */
    public static HttpsURLConnection useDefaultTrustManagers(HttpsURLConnection connection)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Use the platform's default trust managers to validate certificate chains
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform's default KeyManager and
        // TrustManager, so certificate chains are checked against the system trust store.
        sc.init(null, null, new SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());
        return connection;
    }

    /**
     * ProviderInstallerでセキュリティプロバイダを更新する.
     *
     * @param context context
     */
    public static void installSecurityProvider(Context context) {
        try {
            // Both failure exceptions are printed and swallowed, so the existing provider stays in
            // place and the caller continues; the call blocks until it finishes.
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
}
