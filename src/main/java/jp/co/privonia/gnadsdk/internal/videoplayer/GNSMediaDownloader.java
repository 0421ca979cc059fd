/*
 * Downloads one video over HTTPS into the disk cache and reports the outcome to a listener on a
 * handler that the caller supplies. Callers set the URL, the callback handler and the listener,
 * then call run, which starts a dedicated HandlerThread and posts the whole download to it. Every
 * listener call is posted back through callbackHandler, so setHandler must come before run. A
 * video is refused before its body is read when its declared length exceeds 30 MB or the current
 * cache size, and a successful cache write ends with onDownloadSuccess. The failure codes it
 * reports, ERR_MEDIA_FILE_REQUEST and ERR_MEDIA_FILE_MAX_SIZE, map to VAST codes 402 and 403 in
 * GNSVastErrorCode.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;

/**
 * メディア(動画)のダウンロード実行を行う
 *
 */
public class GNSMediaDownloader implements Runnable {

    private String logTag = "GNSMediaDownloader";

    /** ダウンロード処理用ハンドラ */
    private Handler workerHandler;
    /** コールバック実行ハンドラ */
    private Handler callbackHandler;

    /**
     * Read on the callback handler's thread each time a result is posted; every post checks it
     * first, so a null listener drops results without error.
     */
    private GNSMediaDownloaderListener listener;

    /** Logger */
    private GNAdLogger logger;

    /** URL */
    private String url = "";
    private Context context;

    /***
     * コンストラクタ
     * @param context
     */
    public GNSMediaDownloader(Context context) {
        logger = GNAdLogger.getInstance();

        this.context = context;
    }

    @Override
    public void run() {
        // Each run starts its own worker thread, which quits once the download has been handled, so
        // a downloader that never runs keeps no thread.
        HandlerThread handlerThread = new HandlerThread("GNSMediaDownloader");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        if (workerHandler != null) {

            /** ワーカースレッドで実行 */
            workerHandler.post(new Runnable() {
                @Override
                /**
                 * 非同期処理実行
                 */
                public void run() {
                    // A null URL is only logged here; the request below still goes ahead.
                    if (url == null) {
                        logger.debug_e(logTag, "doInBackground mUrl is NULL");
                    }
                    // Any refusal or failure below clears this flag, and onDownloadSuccess is
                    // posted at the end only when it is still true.
                    boolean completeDownload = true;

                    HttpsURLConnection httpConn = null;

                    InputStream is = null;
                    try {
                        // The local url shadows the field, which is why the field is reached as
                        // GNSMediaDownloader.this.url.
                        URL url = new URL(GNSMediaDownloader.this.url);
                        httpConn = (HttpsURLConnection) url.openConnection();
                        is = httpConn.getInputStream();
                        // getContentLength returns -1 when the server sends no length; -1 passes
                        // both size checks below, so such a video is still downloaded.
                        int videoSize = httpConn.getContentLength();
                        logger.debug_i(logTag, String.format("videosize= (%d bytes).", videoSize));

                        // 最大動画サイズ (30MB)
                        if (videoSize > 31457280) {
                            logger.debug_e(logTag, String.format("MediaDownloader encountered video larger than maxVideoSize. (%d bytes / %d maximum).", videoSize, 31457280));
                            callbackHandler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onDownloadFailed(new GNSException(GNSException.ERR_MEDIA_FILE_MAX_SIZE));
                                    }
                                }
                            });
                            completeDownload = false;
                        }
                        // Unlike the 30 MB limit, a video larger than the cache is reported as
                        // onNotPreload rather than as a download failure.
                        long cacheSize = GNSCacheService.getCacheSize();
                        logger.debug_i(logTag, String.format("cachesize= (%d bytes).", cacheSize));
                        if (videoSize > cacheSize) {
                            logger.debug_e(logTag, String.format("MediaDownloader encountered video larger than cacheSize. (%d bytes / %d maximum).", videoSize, cacheSize));
                            callbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onNotPreload();
                                    }
                                }
                            });
                            completeDownload = false;
                        }

                        // A video refused above is not downloaded. Otherwise a second stream is
                        // taken from the same connection, and the cache reads the body from it;
                        // only the first stream, is, is closed in the finally block.
                        if (completeDownload) {
                            BufferedInputStream buffer = new BufferedInputStream(httpConn.getInputStream());
                            // The URL string is the cache key; a failed write is reported as 21001
                            // by the IOException handler below.
                            boolean diskPutResult = GNSCacheService.putToDisk(GNSMediaDownloader.this.url, buffer);
                            logger.debug_i(logTag, "doInBackground diskPutResult=" + diskPutResult);
                            if (!diskPutResult) {
                                throw new IOException("putToDisk failed");
                            }
                        }

                    } catch (MalformedURLException e) {
                        // A URL that cannot be parsed fails before any connection is opened, and
                        // it reports the same code as an I/O failure.
                        logException(e);
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onDownloadFailed(new GNSException(GNSException.ERR_MEDIA_FILE_REQUEST));
                                }
                            }
                        });
                        completeDownload = false;
                    } catch (IOException e) {
                        logException(e);

                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GNSException exception = new GNSException(GNSException.ERR_MEDIA_FILE_REQUEST);
                                if (listener != null) {
                                    listener.onDownloadFailed(exception);
                                }
                            }
                        });
                        completeDownload = false;
                    } finally {
                        try {
                            if (is != null) {
                                // A failed close posts onDownloadFailed and clears the flag, so a
                                // video already written to the cache then gets no success
                                // callback.
                                is.close();
                            }
                        } catch (IOException e) {
                            logException(e);
                            callbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDownloadFailed(new GNSException(GNSException.ERR_MEDIA_FILE_REQUEST));
                                    }
                                }
                            });
                            completeDownload = false;
                        }
                    }

                    // 結果をコールバックハンドラで通知
                    if (completeDownload) {
                        // Success is posted only when nothing above cleared the flag, so it never
                        // follows a failure or an onNotPreload callback from the same run.
                        logger.debug_i(logTag, "downloadSuccess");
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onDownloadSuccess();
                                }
                            }
                        });
                    }
                    // quitSafely lets messages already posted finish, then ends the thread started
                    // in run; callbacks run on callbackHandler's thread and are not affected.
                    workerHandler.getLooper().quitSafely();
                }

                /**
                 * スタックトレースログ用のメソッド
                 *
                 * @param e
                 */
                private void logException(final Exception e) {
                    // Writes the cause, the message and each stack frame as separate error lines,
                    // and skips a null cause or message.
                    if (e.getCause() != null) {
                        logger.debug_e(logTag, "Error Causee: " + e.getCause());
                    }

                    if (e.getMessage() != null) {
                        logger.debug_e(logTag, "Error Msg: " + e.getMessage());
                    }

                    for (StackTraceElement element : e.getStackTrace()) {
                        logger.debug_e(logTag, element.toString());
                    }
                }
            });
        }

    }


    /**
     * URL設定.
     *
     * @param url
     */
    public void setUrl(String url) {
        // Read on the worker thread when the task runs, so it must be set before run.
        this.url = url;
    }

    /**
     * 実行ハンドラ設定
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        // Every listener callback is posted here without a null check, so this must be set before
        // run.
        callbackHandler = handler;
    }


    /**
     * リスナーを設定する
     *
     * @param listener
     */
    public void setListener(GNSMediaDownloaderListener listener) {
        this.listener = listener;
    }

}
