/*
 * Specializes the shared ad mediator for fullscreen interstitials by turning mediation status and
 * adaptee events into calls on a GNSFullscreenInterstitialAdListener, each posted to the
 * Activity's UI thread. Load outcomes from adaptees go to the inherited loadHandler, and the
 * overall SUCCESS or FAIL reaches the app through notifyStatus. Close and display events go
 * straight to the listener. The listener may be null, in which case events are only logged.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdMediator;
import jp.co.privonia.gnadsdk.internal.mediation.GNSAdaptee;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;

public class GNSFullscreenInterstitialMediator extends GNSAdMediator {

    private GNSFullscreenInterstitialAdListener adListener; // インタースティシャルリスナ

    public GNSFullscreenInterstitialMediator(Activity activity, String zoneID, String mediationUrl) {
        super(activity, zoneID, mediationUrl);
        //配信を出し分け（PROD or STG）

        String preferMediationUrl;
        // The request URL comes from GNSEnv: the staging URL when staging is on, otherwise a fixed
        // production URL. The mediationUrl argument only reaches the superclass.
        if (GNSEnv.getInstance().isStaging()) {
            preferMediationUrl = GNSEnv.getInstance().getStagingUrl();
        } else {
            preferMediationUrl = "https://a-mobile.adserver.example/yie/ld/sm";
        }
        this.setRequestUrl(preferMediationUrl);

        // Installs the inner listener in the inherited field, which is how adaptee events reach
        // this class.
        adapteeListener = new WorkerListener();
    }

    /*******************************************************************
     * セッター
     *******************************************************************/
    /**
     * インタースティシャルリスナーのセット
     *
     * @param listener インタースティシャルリスナー
     */
    public void setAdListener(GNSFullscreenInterstitialAdListener listener) {
        this.adListener = listener;
    }

    @Override
    protected void notifyStatus(final GNSAdMediator.MediatorNotifyStatus status, final GNSException error) {
        // The superclass runs first on the calling thread, and the app callback is then queued on
        // the UI thread. Statuses other than SUCCESS and FAIL produce no app callback here.
        super.notifyStatus(status, error);

        if (status == GNSAdMediator.MediatorNotifyStatus.SUCCESS) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logger.i("Mediator", "Fullscreen interstitial load success Successful application side notification");
                    // The listener is read when the Runnable runs, not when it is posted, so a
                    // listener cleared in between receives nothing.
                    if (adListener != null) {
                        adListener.fullscreenInterstitialAdDidReceiveAd();
                    }
                }
            });

        } else if (status == GNSAdMediator.MediatorNotifyStatus.FAIL) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logger.i("Mediator", "Fullscreen interstitial load success Successful application side notification");
                    if (adListener != null) {
                        adListener.didFailToLoadWithError(error);
                    }
                }
            });
        }
    }

    /*******************************************************************
     * インナークラス
     ******************************************************************/

    /**
     * WorkerListener アダプターからの広告の状態通知をハンドリングし、AdListener側にイベント通知
     */
    private class WorkerListener implements GNSAdaptee.GNSAdapteeListener {
        @Override
        public void adapterDidCloseAd(final GNSAdaptee adaptee, Object arg1) {
            logger.debug("Mediator", "Fullscreen ad is closed " + adaptee.getAdnetworkName());
            // The null check happens when the adaptee reports the close; the network name is read
            // from the adaptee inside the Runnable.
            if (adListener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adListener.fullscreenInterstitialAdDidClose(adaptee.getAdnetworkName());
                    }
                });
            }
        }

        @Override
        public void adapterDidReceiveAd(GNSAdaptee adaptee, Object arg1) {
            logger.debug("Mediator", "Fullscreen ad loading success " + adaptee.getAdnetworkName());

            // Not forwarded to the app directly; the inherited loadHandler handles it, and arg1 is
            // ignored.
            loadHandler.adapterDidReceiveAd(adaptee);
        }

        @Override
        public void adapterDidShownAd(final GNSAdaptee adaptee, Object arg1) {
            logger.debug("Mediator", "Fullscreen ad is showing " + adaptee.getAdnetworkName());
            if (adListener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adListener.fullscreenInterstitialAdWillPresentScreen(adaptee.getAdnetworkName());
                    }
                });
            }
        }

        @Override
        public void didFailToLoadAdwithError(GNSException error) {
            logger.debug("Mediator", "Fullscreen ad loading failed " + error.getAdnetworkName());

            // Like a successful load, a failure goes to loadHandler rather than straight to the
            // app's listener.
            loadHandler.didFailToLoadAdwithError(error);
        }
    }
}
