/*
 * Downloads one image over HTTPS on a private worker thread, shows it in an ImageView and reports
 * the outcome to a listener. The constructor starts the worker, the setters supply URL, ImageView,
 * view handler and listener, and run then posts the download to the worker. The result is posted
 * to the view handler, which sets the bitmap if the ImageView still exists, posts the success or
 * failure callback back to the worker, and then quits the worker's looper. The listener therefore
 * runs on the worker thread, not on the view thread.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.util.SslConnect;

/**
 * ImageRequestTask.
 */
public class GNSImageRequestTask implements Runnable {

    /**
     * Handler of the thread allowed to touch the ImageView. When it is null, the downloaded bitmap
     * is dropped and the listener is never called.
     */
    private Handler viewHandler;
    private Handler workerHandler;
    private String tag = "GNSImageRequestTask";
    /**
     * With the empty default, new URL throws MalformedURLException, which ends as a failure
     * callback; only an explicit null takes the null branch.
     */
    private String url = "";
    private GNAdLogger logger = GNAdLogger.getInstance();
    /**
     * Weak, so a pending download does not keep a discarded view alive. If the view has been
     * collected, the image step is skipped but the listener still gets the outcome.
     */
    private WeakReference<ImageView> imageViewRef;
    private GNSImageRequestTaskListener listener;

    /**
     * コンストラクタ.
     *
     * @param context Context
     */
    public GNSImageRequestTask(Context context) {
        // Each task starts its own HandlerThread for the download and the listener callback; it
        // quits once the callback has run.
        HandlerThread workerThread = new HandlerThread("GNSImageRequestTask");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * ワーカースレッドで画像をダウンロードする.
     */
    public void run() {
        // The setters should be called before this, because the worker and view tasks read the
        // fields only when they execute.
        if (workerHandler != null) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    if (url == null) {
                        logger.debug_e(tag, "doInBackground mUrl is NULL");
                        bitmap = null;
                    } else {
                        bitmap = downloadBitmap(url);
                    }
                    if (viewHandler != null) {
                        final Bitmap finalBitmap = bitmap;
                        viewHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageViewRef != null) {
                                    ImageView imageView = imageViewRef.get();
                                    if (imageView != null) {
                                        if (finalBitmap != null) {
                                            imageView.setImageBitmap(finalBitmap);
                                            logger.debug_i(tag, "onPostExecute setImageBitmap");
                                        } else {
                                            logger.debug_e(tag, "onPostExecute bitmap is NULL");
                                        }
                                    } else {
                                        logger.debug_e(tag, "onPostExecute imageView is NULL");
                                    }
                                } else {
                                    logger.debug_e(tag, "onPostExecute imageViewReference is NULL");
                                }
                                // The listener outcome depends only on whether decoding produced a
                                // bitmap, not on whether it was displayed.
                                if (finalBitmap != null) {
                                    logger.debug_i(tag, "downloadSuccess");
                                    workerHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onDownloadSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    workerHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            logger.debug_i(tag, "downloadFailed");
                                            if (listener != null) {
                                                listener.onDownloadFailed(new GNSException(GNSException.ERR_OTHER));
                                            }
                                        }
                                    });
                                }
                                // quitSafely still delivers messages already queued, so the
                                // listener task posted just above runs before the worker thread
                                // ends. Anything posted after this line would be rejected.
                                workerHandler.getLooper().quitSafely();
                            }
                        });

                    }
                }

                private Bitmap downloadBitmap(String url) {
                    HttpsURLConnection urlConnection = null;
                    try {
                        final URL imgURL = new URL(url);
                        // Because of the cast, a plain http URL raises ClassCastException, which
                        // is caught below and returned as null.
                        urlConnection = (HttpsURLConnection) imgURL.openConnection();
                        // Only URLs with this fixed prefix get the socket factory from SslConnect;
                        // all others keep the connection's default.
                        if (url.startsWith("https://other.privonia.jp")) {
                            urlConnection = SslConnect.useDefaultTrustManagers(urlConnection);
                        }
                        // getResponseCode performs the request, and any status other than 200
                        // yields null.
                        int responseCode = urlConnection.getResponseCode();
                        if(responseCode != HttpsURLConnection.HTTP_OK) {
                            return null;
                        }
                        final InputStream inputStream = urlConnection.getInputStream();
                        if (inputStream != null) {
                            // decodeStream returns null for data it cannot decode, which leads to
                            // the failure path.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            logger.debug_i(tag, "BitmapFactory.decodeStream url=" + url);
                            return bitmap;
                        }
                    } catch (final Exception e) {
                        logger.debug_e(tag, "URL_CONNECTION_ERROR " + e.toString());
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        logger.e(tag, "Error downloading image from " + url);
                    } finally {
                        // Runs after the decoded bitmap has been produced for the return, so the
                        // connection is closed only once the stream has been read.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    return null;
                }

            });
        }
    }

    /**
     * 画像のURLをセット.
     * @param _url url
     */
    public void setUrl(String _url) {
        url = _url;
    }

    /**
     * 画像をセットするImageView.
     * @param imageView imageView
     */
    public void setImageView(ImageView imageView) {
        imageViewRef = new WeakReference<>(imageView);
    }

    /**
     * viewHandlerをセット.
     * @param _viewHandler _viewHandler
     */
    public void setViewHandler(Handler _viewHandler) {
        viewHandler = _viewHandler;
    }

    /**
     * リスナー.
     *
     * @param _listener 画像ロードのリスナー
     */
    public void setListener(GNSImageRequestTaskListener _listener) {
        listener = _listener;
    }

}
