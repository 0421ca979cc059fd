/*
 * Checks that installing the security provider returns without throwing when the app metadata
 * declares a Play Services version but the service is missing.
 */
package jp.co.privonia.gnadsdk.internal.util;

import android.app.Application;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SslConnectTest {

    @Test
    public void installsWithoutThrowingWhenPlayServicesIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        TestSupport.setMetaData(app, metaData);

        SslConnect.installSecurityProvider(app);
    }
}
