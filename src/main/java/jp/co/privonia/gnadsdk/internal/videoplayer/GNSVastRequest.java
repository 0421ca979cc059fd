/*
 * Loads a VAST ad response and reports on the main thread whether it yielded a media file URL.
 * execUrl fetches a URL on a new thread and passes a non-empty body to parseXml; execXml runs
 * parseXml on a new thread for XML already in hand. parseXml builds a GNSVastXmlParser and follows
 * a wrapper by fetching its AdTagURI and attaching the result as the parent parser. It then asks
 * for the media file URL. The parser stays in the public xmlParser field, and the listener only
 * receives onLoadSuccess or onLoadFailed with an error code.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;
import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * VAST要求処理クラス
 *
 */
public class GNSVastRequest {
    private String logTag = "GNSVastRequest";

    /** URL */
    private String url = "";
    private Context context;

    /** User-Agent */
    private String userAgent;

    /**
     * Read when a posted callback runs on the main thread; when it is null, the result is dropped.
     */
    private GNSVastRequestListener listener;

    /** コールバック実行ハンドラ */
    private Handler callbackHandler;

    /**
     * VAST要求処理クラスを取得。
     *
     * @param context コンテキスト
     */
    public GNSVastRequest(Context context) {

        this.context = context;
        // Read once here and sent with every fetch, including the wrapper fetch.
        userAgent = GNUtil.getUserAgent(context);

        /** ログ設定取得 */
        logger = GNAdLogger.getInstance();

        /** ログ出力 */
        logger.debug_i(logTag, "UserAgent=" + userAgent);

        /** UIスレッドに接続 */
        callbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * XML文字列の実行をスレッドで行う。
     *
     * @param xml XML文字列
     */
    public void execXml(final String xml) {

        /** ログ出力 */
        logger.debug_i(logTag, "execXml");

        // A new thread is started for each call, so calls that run at the same time share
        // xmlParser and overwrite it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                /** XMLパース処理実行 */
                parseXml(xml);

            }
        }).start();
    }

    /**
     * XML文字列のパースを行う。
     * @param xmlString XML文字列
     */
    public void parseXml(final String xmlString) {

        /** ログ出力 */
        logger.debug_i(logTag, "execXmlParse");

        try {

            // Replaces xmlParser on each call. A GNSException raised anywhere in this block, such
            // as a non-200 wrapper fetch, is reported as ERR_VAST_TRACKING_REQUEST below.
            xmlParser = new GNSVastXmlParser(context, xmlString, logger.getPriority());
            if (xmlParser.isWrapped()) {

                /** wrapped XMLの場合 */
                String wrappedUrl = xmlParser.getAdTagUri();

                /** ログ出力 */

                logger.debug_i(logTag, "AdTagURI         : " + wrappedUrl);
                logger.debug_i(logTag, "willStartLoadURL=" + wrappedUrl);

                /** VASTの取得 */
                String wrappedXml = fetchContent(wrappedUrl, 2, userAgent);

                /** ログ出力 */
                logger.debug_i(logTag, "didReceiveResponse=" + wrappedXml);

                // When the wrapper response is empty, no parent is attached, and the media URL is
                // still requested from the wrapper's own parser.
                if (wrappedXml != null && !wrappedXml.isEmpty()) {

                    /** wrappedXMLの親に設定 */
                    xmlParser.setParentParser(new GNSVastXmlParser(context, wrappedXml, logger.getPriority()));
                    /** 専用ログ出力 */
                    logger.debug_i(logTag, "Passback xml response.");
                }
            } else {

                /** 専用ログ出力 */
                logger.debug_i(logTag, "Direct VAST xml response.");
            }

            /** MediaFileのURLを保持 */
            String movieUrlString = "";
            if (xmlParser != null) {

                /** MeidaFileの有効なURLを取得して返却する */
                movieUrlString = xmlParser.getMediaFileUrl();

            }

            /** コールバック指定の処理をUIスレッドで実行する */
            if (movieUrlString != null && !movieUrlString.isEmpty()) {
                /** 動画URLをログ出力 */
                logger.debug_i(logTag, "VideoAd: " + movieUrlString);

                /** 成功 */
                callbackHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The media URL is not passed to the listener; it stays reachable through
                        // xmlParser.
                        if (listener != null) {
                            listener.onLoadSuccess();
                        }
                    }
                });

            } else {

                /** メディアファイルが解析されなかった場合は失敗 */
                logger.e(logTag, "Failed load video Ad tag.");

                /** execute失敗（適切な動画URL取得失敗） */
                callbackHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (listener != null) {
                            // A response without a usable media URL fails as ERR_VAST_INVALID_XML,
                            // the same code that execUrl uses for an empty body.
                            listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_INVALID_XML));
                        }
                    }
                });
            }
        } catch (GNSException logicException) {
            /** モジュール独自の例外の場合 */
            /** ログ出力 */
            logger.debug_e(logTag, "request GNSException occurred. " + "Err:" + logicException.getCode()
                    + " " + logicException.getMessage());

            /** 通信エラー */
            callbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_TRACKING_REQUEST));
                    }
                }
            });
        } catch (Exception e) {
            /** その他例外の場合 */
            /** ログ出力 */
            logger.debug_e(logTag, "request exception occurred. " + "message:" + e.getMessage());
            /** execute失敗（適切な動画URL取得失敗） */
            callbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        // Any other exception becomes ERR_OTHER. Because parseXml catches every
                        // exception, execUrl's own catch blocks never see exceptions thrown during
                        // parsing.
                        listener.onLoadFailed(new GNSException(GNSException.ERR_OTHER));
                    }
                }
            });
        }

    }

    /**
     * リスナーを設定する
     *
     * @param listener
     */
    public void setListener(GNSVastRequestListener listener) {
        this.listener = listener;
    }

    /**
     * URLの要求をスレッドで行う。
     *
     * @param requestUrl 要求URL
     */
    public void execUrl(final String requestUrl) {

        /** ログ出力 */
        logger.debug_i(logTag, "execUrl url=" + requestUrl);

        // The thread fetches its own argument, so a second execUrl can't change the URL it fetches.
        this.url = requestUrl;

        /** サブスレッド実行 */
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    /** ログ出力 */
                    logger.debug_i(logTag, "willStartLoadURL=" + requestUrl);

                    // The fetch runs on this worker thread, and parseXml then runs on the same
                    // thread, so parsing follows the fetch synchronously.
                    String urlResponseBody = fetchContent(requestUrl, 2, userAgent);

                    logger.debug_i(logTag, "didReceiveResponse=" + urlResponseBody);

                    if (urlResponseBody != null && !urlResponseBody.isEmpty()) {
                        /** URLが正常に実行されて内容が取得されたら */

                        /** VAST要求のXMLパース実行 */
                        parseXml(urlResponseBody);

                    } else {
                        // An empty body holds no VAST, so it fails like a VAST without a media file.
                        callbackHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_INVALID_XML));
                                }
                            }
                        });
                    }

                } catch (GNSException logicException) {
                    /** モジュール独自の例外の場合 */

                    /** ログ出力 */
                    logger.debug_e(logTag, "execUrl GNSException occurred. " + "Err:" + logicException.getCode()
                            + " " + logicException.getMessage());

                    /** 通信エラーをセット */
                    callbackHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                // A non-200 status on this top-level fetch is reported here as
                                // ERR_VAST_REQUEST, while the same failure on a wrapper URL is
                                // reported by parseXml as ERR_VAST_TRACKING_REQUEST.
                                listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_REQUEST));
                            }
                        }
                    });

                } catch (Exception e) {
                    /** その他例外の場合 */

                    /** ログ出力 */
                    logger.debug_e(logTag, "execUrl exception occurred. :" + e.getMessage());
                    callbackHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadFailed(new GNSException(GNSException.ERR_VAST_REQUEST));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * HTTPリクエストを実施します
     *
     * @param url     要求URL
     * @param timeout タイムアウト（秒数）
     * @param userAgent
     * @return レスポンス文字列
     */
    private String fetchContent(final String url, int timeout, String userAgent) throws GNSException {
        // timeout is given in seconds; both callers pass 2, so the read timeout is 2000 ms.
        timeout *= 1000;

        GNSHttpConnection httpConnection = new GNSHttpConnection();
        httpConnection.setUrl(url);
        httpConnection.setReadTimeout(timeout);
        // Retrying is left to GNSHttpConnection, which is given a count of 5.
        httpConnection.setRetryCount(5);

        if (userAgent != null) {
            httpConnection.setUserAgent(userAgent);
        }

        httpConnection.execute();
        // Only status 200 counts as success; any other status, other 2xx codes included, throws.
        if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            /** 通信エラーをセット */
            logger.debug_e(logTag, "HTTP STATUS_CODE=" + httpConnection.getResponseCode());

            throw new GNSException(GNSException.ERR_STATUS_CODE_IS_NOT_OK);
        }

        // The body is returned as it is; both callers treat a null or empty body as a failure.
        return httpConnection.getResponseBody();
    }

    /** XMLパーサー */
    public GNSVastXmlParser xmlParser;

    /** Logger */
    private GNAdLogger logger;
}
