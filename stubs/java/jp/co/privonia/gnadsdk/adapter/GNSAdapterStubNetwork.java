/*
 * Stand-in (stubs/): the adapter of an ad network called "StubNetwork", found by GNSAdaptee.create's
 * naming rule. No ad network SDK can run here, so it has none behind it: preload reports stock,
 * show reports the ad shown and then closed, both on the main thread as a network SDK would.
 * Compiled for tests and runs only; it ships in no build.
 */
package jp.co.privonia.gnadsdk.adapter;

import android.os.Handler;
import android.os.Looper;

import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;

public class GNSAdapterStubNetwork extends GNSAdaptee {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public void start() {
        status = GNSAdapteeStatus.INIT;
    }

    @Override
    public void preload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                status = GNSAdapteeStatus.EXISTS;
                listener.adapterDidReceiveAd(GNSAdapterStubNetwork.this, null);
            }
        });
    }

    @Override
    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                status = GNSAdapteeStatus.INIT;
                listener.adapterDidShownAd(GNSAdapterStubNetwork.this, null);
                listener.adapterDidCloseAd(GNSAdapterStubNetwork.this, null);
            }
        });
    }

    @Override
    public void pause() {
        // no ad network SDK to pause
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
