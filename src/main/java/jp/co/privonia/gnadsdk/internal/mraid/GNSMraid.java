/*
 * Sends MRAID state to the page's JavaScript by loading javascript: URLs that call functions on
 * window.mraidbridge in the WebView. callMraid and callMraidWithArg are the only path to the page,
 * and both drop the call while status is NONE. setState is the only method that changes status, so
 * it decides when anything reaches JavaScript. postInitialState runs a start-up sequence on the
 * main thread: max size, ready event, DEFAULT state, then current position. Sizes and positions
 * come from a GNSMraidWindowMetrics built over the same WebView.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.json.JSONObject;

/**
 * MRAIDのJSブリッジへ状態を通知するクラス.
 */
public class GNSMraid {

    private Context context;
    private WebView webView;
    private GNAdLogger logger;
    private WebViewStatus status;
    private GNSMraidWindowMetrics windowMetrics;
    /**
     * Main-looper handler, so the WebView calls in postInitialState run on the UI thread whichever
     * thread invokes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each array holds x, y, width, height in that order, as filled by GNSMraidWindowMetrics.
     */
    private int[] currentPosition = new int[4];
    /**
     * Starts as all zeros, so a first reading of position 0,0 with zero size counts as unchanged
     * and is not sent.
     */
    private int[] lastPosition = new int[4];

    private String tag;

    /**
     * WebView状態種別.
     */
    public enum WebViewStatus {
        NONE,
        LOADING,
        DEFAULT,
        RESIZED,
        EXPANDED,
        HIDDEN,
    }

    /**
     * {@link GNSMraid}コンストラクタ.
     */
    public GNSMraid(Context context, WebView webView, GNAdLogger _logger, String tag) {
        this.webView = webView;
        this.context = context;
        this.logger = _logger;
        this.status = WebViewStatus.NONE;
        this.windowMetrics = new GNSMraidWindowMetrics(context, webView);
        this.tag = tag;
    }

    /**
     * 初期ステータスとしてjsに値を返す.
     */
    public void postInitialState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                //mraidReady
                updateMaxSize();         //最大サイズ ブラウザ制御バーなどをのぞいた画面サイズ 縮小後
                notifyReady();
                setState(WebViewStatus.DEFAULT);
                updateCurrentPosition(); //現在位置　を web側にnotifyする
            }
        });
    }

    /**
     * 現在の描画位置の更新.
     */
    public void updateCurrentPosition() {
        windowMetrics.updateWindowRect();
        // getScaledRect hands back the metrics object's own array, so currentPosition changes on
        // the next updateWindowRect. For that reason lastPosition is copied element by element
        // rather than aliased.
        currentPosition = windowMetrics.getScaledRect();
        // 位置が変わらず幅・高さが0のままなら通知しない
        if (lastPosition[0] == currentPosition[0] &&
                lastPosition[1] == currentPosition[1] &&
                lastPosition[2] == 0 && lastPosition[2] == currentPosition[2] &&
                lastPosition[3] == 0 && lastPosition[3] == currentPosition[3]) {
            return;
        }
        // Reached when x or y moved or either size is non-zero, so a repeated 0,0,320,50 is still
        // sent on every call.
        lastPosition[0] = currentPosition[0];
        lastPosition[1] = currentPosition[1];
        lastPosition[2] = currentPosition[2];
        lastPosition[3] = currentPosition[3]; // { x:0,y:0, w:100, h:50 }

        String currentPositionJsons =
                lastPosition[0] + "," +
                lastPosition[1] + "," +
                lastPosition[2] + "," +
                lastPosition[3];
        // The four numbers become separate JS arguments, e.g. 10,20,320,50 yields
        // window.mraidbridge.setCurrentPosition(10,20,320,50);
        callMraidWithArg("setCurrentPosition", currentPositionJsons);
    }

    /**
     * 最大画面サイズの更新.
     */
    public void updateMaxSize() {
        windowMetrics.updateMaxSize();
        Point maxSize = windowMetrics.getMaxSize();

        if (maxSize != null) {
            // Sent as two numeric arguments, width then height, taken from the values the metrics
            // object has just computed.
            String maxSizeJsons = maxSize.x + "," + maxSize.y;
            callMraidWithArg("setMaxSize", maxSizeJsons);
        }
    }

    /**
     * mraiReady通知.
     */
    public void notifyReady() {
        callMraid("notifyReadyEvent");
    }

    /**
     * mraid js側のcallback呼び出し.
     * 引数なし
     * @param cb JSがsubscribeしているイベント名(callbackの名前で引数はない).
     */
    public void callMraid(String cb) {
        // Same guard as in callMraidWithArg: nothing is sent until setState has moved status away
        // from NONE.
        if (status == WebViewStatus.NONE) {
            return;
        }
        String url = "javascript:window.mraidbridge." + cb + "();";
        logger.i(getLogTag(), url);
        webView.loadUrl(url);
    }

    /**
     * mraid js側のcallback呼び出し.
     * 引数あり
     * @param cb JSがsubscribeしているイベント名(callbackの名前).
     * @param data callbackに渡す引数.
     */
    public void callMraidWithArg(String cb, String data) {
        if (status == WebViewStatus.NONE) {
            return;
        }
        // data is inserted unquoted, so callers must pass valid JavaScript argument text; setState
        // quotes its string for this reason.
        String url = "javascript:window.mraidbridge." + cb + "(" + data + ");";
        logger.i(getLogTag(), url);
        webView.loadUrl(url);
    }

    /**
     * 公開状態を通知.
     * @param sts 公開状態
     */
    public void setViewable(Boolean sts) {
        // Sends true or false; a null Boolean throws NullPointerException at toString.
        callMraidWithArg("setIsViewable", sts.toString());
    }

    /**
     * 状態をセット.
     * @param sts 渡す状態(WebViewのステータスセット)
     */
    public void setState(WebViewStatus sts) {
        // Stored before sending, so the guard in callMraidWithArg already sees the new value. NONE
        // maps to no string and is stored without any call, which turns off further calls.
        this.status = sts;
        String mraidStr = null;
        if (sts == WebViewStatus.LOADING) {
            mraidStr = "loading";
        } else if (sts == WebViewStatus.DEFAULT) {
            mraidStr = "default";
        } else if (sts == WebViewStatus.RESIZED) {
            mraidStr = "resized";
        } else if (sts == WebViewStatus.EXPANDED) {
            mraidStr = "expanded";
        } else if (sts == WebViewStatus.HIDDEN) {
            mraidStr = "hidden";
        }

        if (mraidStr != null) {
            // quote turns default into "default", a JavaScript string literal, giving
            // setState("default").
            String status = JSONObject.quote(mraidStr);
            callMraidWithArg("setState", status);
        }
    }

    /**
     * LogTag取得.
     */
    public String getLogTag() {
        // e.g. tag banner gives banner>GNSMraid.
        return tag + ">" + "GNSMraid";
    }
}
