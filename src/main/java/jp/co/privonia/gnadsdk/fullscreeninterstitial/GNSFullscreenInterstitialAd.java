/*
 * Gives an app a fullscreen interstitial ad for one zone by wrapping a
 * GNSFullscreenInterstitialMediator that the constructor creates. The app sets a listener, calls
 * loadRequest, checks canShow, calls show and forwards the Activity lifecycle calls. onDestroy
 * detaches the listener and drops the mediator; after that, lifecycle calls only log, and
 * loadRequest and show return false. Failures found here, before the mediator is asked to act,
 * reach the app's listener synchronously on the calling thread. Load and display events from the
 * mediator arrive through the same listener registered on it.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.logreporter.GNSCrashReporter;
import jp.co.privonia.gnadsdk.internal.mediation.GNSEnv;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * フルスクリーンインタースティシャルを扱うクラス
 */
public class GNSFullscreenInterstitialAd {

    public static String TAG = "FullscreenInterstitial";
    private Activity activity;
    private String zoneId;
    private GNAdLogger logger;
    private GNSFullscreenInterstitialMediator mediator;
    private GNSFullscreenInterstitialAdListener listener; // インタースティシャルリスナ

    /**
     * 広告取得
     */
    public GNSFullscreenInterstitialAd(String zoneId, Activity activity) {
        this.zoneId = zoneId;
        this.activity = activity;
        // Needs a non-null Activity: the crash reporter, GNSEnv and the logger are all set up from
        // it before the mediator is created.
        GNSCrashReporter.install(activity.getApplicationContext());
        GNSEnv.getInstance().setActivity(this.activity);

        logger = GNAdLogger.getInstance();
        logger.setManifestMetaData(activity.getApplicationContext());
        logger.i(TAG, "GNAdSDK ver=8.5.4");
        logger.i(TAG, "zoneId=" + this.zoneId);

        //すでにmediatorが存在している場合は作成しない
        if (mediator == null) {
            // The stored mediation URL goes to the mediator's constructor, which then sets its own
            // request URL from GNSEnv.
            String URL_PREFER_MEDIATION_SP = GNSPrefUtil.getMediationUrl(this.activity);
            mediator = new GNSFullscreenInterstitialMediator(this.activity,
                this.zoneId,
                URL_PREFER_MEDIATION_SP);
        }
    }

    /**
     * 広告が読み込めているかの判定
     */
    public boolean canShow() {
        // True when the mediator holds at least one ready adaptee. This does not cover the network
        // or an ad already playing; show checks those separately.
        return !mediator.getReadyAdaptees().isEmpty();
    }

    /**
     * 広告の読み込みを開始する
     *
     * @return true＝読み込みを開始した、false 開始できなかった
     */
    public synchronized boolean loadRequest() {
        logger.i(TAG, "loadRequest zoneID=" + zoneId);

        if (mediator != null) {
            try {
                // ネットワーク接続確認
                if (!GNUtil.isNetworkConnected(activity)) {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NETWORK_ERROR);
                }
                // 広告読み込み開始
                mediator.loadRequest();
                // True means only that mediator.loadRequest returned without throwing; the
                // mediator reports the load's success or failure through the listener registered
                // on it.
                return true;
            } catch (GNSException ex) {
                if (listener != null) {
                    listener.didFailToLoadWithError(ex);
                }
            } catch (Exception ex) {
                // 想定外のエラー
                logger.debug_w(TAG, ex.getMessage());
                if (listener != null) {
                    // Wraps unexpected errors as ERR_OTHER; the three-argument constructor keeps a
                    // null ex.getMessage() as null instead of using the default text.
                    listener.didFailToLoadWithError(new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_OTHER, ex.getMessage()));
                }
            }
        } else {
            logger.w(TAG, "can not loadRequest because Mediator is null");
        }

        return false;
    }

    public void onDestroy() {
        logger.debug(TAG, "onDestroy()");
        try {
            if (mediator != null) {
                // The listener is cleared before destroy so mediator callbacks find no listener
                // during or after teardown.
                mediator.setAdListener(null);
                mediator.destroy();
                mediator = null;
            }
        } catch (Exception e) {
            logger.e(TAG, e.getMessage());
        }
    }

    public void onPause() {
        logger.debug(TAG, "onPause()");
        if (mediator != null) {
            mediator.onPause();
        } else {
            logger.e(TAG, "onPause() mMediator instance does not exist.");
        }
    }

    public void onResume() {
        logger.debug(TAG, "onResume()");
        if (mediator != null) {
            mediator.onResume();
        } else {
            logger.e(TAG, "onResume() mMediator instance does not exist.");
        }
    }

    /**
     * activity start時の動作
     */
    public void onStart() {
        logger.debug(TAG, "onStart()");
        if (mediator != null) {
            mediator.onStart();
        } else {
            logger.e(TAG, "onStart() mMediator instance does not exist.");
        }
    }

    /**
     * activity Stop時の動作
     */
    public void onStop() {
        logger.debug(TAG, "onStop()");
        if (mediator != null) {
            mediator.onStop();
        } else {
            logger.e(TAG, "onStop() mMediator instance does not exist.");
        }
    }

    public void setFullscreenInterstitialAdListener(final GNSFullscreenInterstitialAdListener listener) {
        // Stored twice: this copy receives the synchronous failures from loadRequest and show, and
        // the mediator's copy receives load, display and close events. Must be called before
        // onDestroy, because it dereferences the mediator.
        this.listener = listener;
        mediator.setAdListener(listener);
    }

    /**
     * ZoneIdの設定
     *
     * @param zoneId zoneId
     */
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
        // Updates both this object and the mediator so later requests use the new zone.
        mediator.setZoneId(zoneId);
    }

    public synchronized boolean show() {
        logger.i(TAG, "show Start");

        boolean result = false;
        if (mediator != null) {
            try {
                // The checks run in the order playing, not ready, offline, so while an ad is
                // playing the error is ERR_AD_SHOW_PLAYING (10521) even when no other ad is ready.
                if (mediator.playing) {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_PLAYING);
                }
                if(!canShow()) {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_AD_SHOW_CANNOT);
                }
                // ネットワーク接続確認
                if (!GNUtil.isNetworkConnected(activity)) {
                    throw new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_NETWORK_ERROR);
                }
                mediator.show();
                result = true;
            } catch (GNSException ex) {
                if (listener != null) {
                    listener.didFailToLoadWithError(ex);
                }
            } catch (Exception ex) {
                //フラグをもとに戻す
                mediator.playing = false;
                if (listener != null) {
                    listener.didFailToLoadWithError(new GNSException(GNSException.ADNETWORK_PRIVONIA, GNSException.ERR_OTHER, ex.getMessage()));
                }
            }
        }

        // True only when mediator.show returned without throwing; after onDestroy this is false
        // and no listener is called.
        return result;
    }
}
