/*
 * Sends a list of tracking URLs one after another on a background thread and reports each result
 * to a listener through a handler that the caller supplies. The constructor reads the User-Agent
 * and starts a HandlerThread. run posts one task that requests every URL with GNSHttpConnection
 * and posts onLoadSuccess after each 200 response. The first non-200 status or exception stops the
 * loop and posts a single onLoadFailed with ERR_VAST_TRACKING_REQUEST, and then the thread quits.
 * The URLs, event name, listener and handler are set beforehand; the event name only labels log
 * lines.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * トラッキング要求処理クラス
 *
 */
public class GNSTrackingRequest implements Runnable {
    /** Logger */
    private final GNAdLogger logger;

    private Context context;

    /** URLリスト */
    private ArrayList<String> urls;
    private String eventName;

    /** User-Agent */
    private String userAgent;

    private GNSTrackingRequestListener listener;

    /** リクエスト処理用ハンドラ */
    private Handler workerHandler;
    /** コールバック実行ハンドラ */
    private Handler callbackHandler;

    /**
     * コンストラクタ
     */
    public GNSTrackingRequest(Context context) {
        // The User-Agent is read once here, so later changes to it aren't used by this
        // instance.
        this.context = context;
        logger = GNAdLogger.getInstance();
        userAgent = GNUtil.getUserAgent(this.context);
        // The list starts empty, so running without setUrls posts no callback at all and just ends
        // the thread.
        urls = new ArrayList<String>();

        /** リクエスト処理ハンドラスレッド処理インスタンス生成 */
        HandlerThread handlerThread = new HandlerThread("GNSTrackingRequest");
        handlerThread.start();

        /** ハンドラにスレッドを接続 */
        workerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * URLリストを保持する
     *
     * @param urls URLリスト
     */
    public void setUrls(ArrayList<String> urls) {
        // The caller's list object itself is kept, so changes made to it before the task runs are
        // seen by the loop. A null list throws inside the loop and is reported as onLoadFailed.
        this.urls = urls;
    }

    @Override
    public void run() {

        if (workerHandler != null) {

            /** ワーカースレッドで実行 */
            workerHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        /** UserAgent ログ */
                        logger.debug_i("GNSTrackingRequest", "tracking-event [" + eventName + "] UserAgent=" + userAgent);
                        // Requests are sequential, each one waiting for the previous one. With
                        // three URLs where the second returns 404, the first success is posted,
                        // the third URL is never requested and one failure follows.
                        for (String url : urls) {
                            logger.debug_i("GNSTrackingRequest", "tracking-event [" + eventName + "] url=" + url);


                            GNSHttpConnection httpConnection = new GNSHttpConnection();
                            httpConnection.setUrl(url);
                            // A 2000 ms read timeout, the same as the 2 seconds that
                            // GNSVastRequest.fetchContent uses; retrying is left to
                            // GNSHttpConnection, which is given a count of 5.
                            httpConnection.setReadTimeout(2000);
                            httpConnection.setRetryCount(5);

                            if (userAgent != null) {
                                httpConnection.setUserAgent(userAgent);
                            }
                            httpConnection.execute();
                            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                /** 通信エラーをセット */
                                logger.debug_e("GNSTrackingRequest", "tracking-event [" + eventName + "] url=" + url + " status_code=" + httpConnection.getResponseCode());

                                throw new GNSException(GNSException.ERR_STATUS_CODE_IS_NOT_OK);
                            }
                            logger.debug_i("GNSTrackingRequest", "tracking-event [" + eventName + "] response ok url=" + url);

                            /** 正常時コールバック実行 */
                            callbackHandler.post(new Runnable() {
                                // One success callback is posted per URL, so a listener can
                                // receive several onLoadSuccess calls for one run.
                                public void run() {
                                    if (GNSTrackingRequest.this.listener != null) {
                                        listener.onLoadSuccess();
                                    }
                                }
                            });
                        }
                    } catch (GNSException logicException) {
                        /** モジュール独自の例外の場合 */

                        logger.debug_e("GNSTrackingRequest", "execUrl GNSException occurred. " + "Err:"
                                + logicException.getCode() + " " + logicException.getMessage());
                        // A status-code failure and any other error are reported with the same
                        // code, so the listener cannot tell them apart.
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_TRACKING_REQUEST));
                                }
                            }
                        });
                    } catch (Exception e) {
                        /** その他例外の場合 */
                        logger.debug_e("GNSTrackingRequest", "execUrl exception occurred. :" + e.getMessage());

                        callbackHandler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_TRACKING_REQUEST));
                                }
                            }
                        });
                    }
                    // One request list per instance: its looper thread ends once the list is sent.
                    workerHandler.getLooper().quitSafely();
                }
            });
        }
    }

    /**
     * 実行ハンドラ設定
     *
     * @param handler 実行ハンドラ
     */
    public void setHandler(Handler handler) {
        // Must be set before run, because every callback is posted to it from the worker thread
        // without a null check.
        callbackHandler = handler;
    }

    /**
     * リスナーを設定する
     *
     * @param listener リサナー
     */
    public void setListener(GNSTrackingRequestListener listener) {
        this.listener = listener;
    }

    public void setEventName(String name) {
        this.eventName = name;
    }
}
