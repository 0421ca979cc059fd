/*
 * Measures two things for MRAID: the largest area an ad may use, and the WebView's on-screen
 * rectangle. Both are kept in reusable fields that callers read by reference. updateMaxSize takes
 * a Display path below API 30 or a WindowMetrics path from API 30 on, and fills maxSize.
 * updateWindowRect fills the raw pixel rect and a copy passed through GNUtil.convertPxToDp. An
 * update call must come before each read to get fresh values.
 */
package jp.co.privonia.gnadsdk.internal.mraid;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Size;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;

import jp.co.privonia.gnadsdk.common.GNUtil;

/**
 * MRAID指定のWindowMetrics.
 */
public class GNSMraidWindowMetrics {

    private Context context;
    private WebView webView;
    private WindowManager windowManager;
    /**
     * Raw pixel size from Display.getSize, used only as the source for maxSize below API 30.
     */
    private Point screenSize = new Point(); //Displayの画面サイズ


    /**
     * getMaxSize and getScaledRect return this Point and scaledRect themselves, not copies, so
     * later updates change what callers already hold.
     */
    private Point maxSize    = new Point(); //最大表示領域
    private int[] windowRect = new int[4];  //WebView自身の位置とサイズ
    private int[] scaledRect = new int[4];  //WebView自身の位置とサイズ(変換後)

    /**
     * {@link GNSMraidWindowMetrics}必須コンストラクタ.
     */
    public GNSMraidWindowMetrics(Context context, WebView webView) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * 最大サイズの更新.
     * @param display Display
     */
    public void updateMaxSizeFromDisplay(Display display) {
        // Display.getSize reports the app's usable area in pixels, which leaves out system
        // decorations such as the navigation bar.
        display.getSize(screenSize);
        maxSize.x = GNUtil.convertPxToDp(screenSize.x, context);
        maxSize.y = GNUtil.convertPxToDp(screenSize.y, context);
    }

    /**
     * Display取得.
     * @return Display
     */
    public Display getDisplay() {
        // Side effect: caches the WindowManager, which the API 30+ branch of updateMaxSize then
        // reuses.
        return (windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * 最大サイズ取得.
     * @return 最大サイズ
     */
    public Point getMaxSize() {
        return this.maxSize;
    }

    /** WebViewのサイズ取得(mraid用).
     * 画面内での位置とレイアウトサイズ
     */
    public void updateWindowRect() {
        int[] location = new int[2];
        // Screen coordinates in pixels of the view's top-left corner, so any status bar offset is
        // included.
        webView.getLocationOnScreen(location);
        windowRect[0] = location[0];
        windowRect[1] = location[1];
        windowRect[2] = webView.getWidth();
        windowRect[3] = webView.getHeight();

        scaledRect[0]= GNUtil.convertPxToDp(windowRect[0],context);
        scaledRect[1]= GNUtil.convertPxToDp(windowRect[1],context);
        scaledRect[2]= GNUtil.convertPxToDp(windowRect[2],context);
        scaledRect[3]= GNUtil.convertPxToDp(windowRect[3],context);
    }

    /**
     * 最大サイズ更新
     * API 30以上ではWindowMetricsを使う.
     */
    public void updateMaxSize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            updateMaxSizeFromDisplay(getDisplay());
        } else {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            // Gets navigation bar and display cutout insets
            WindowInsets windowInsets = metrics.getWindowInsets();
            // Ignoring visibility counts navigation bar and cutout space even while those bars are
            // hidden, so maxSize does not grow when they hide.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            // Easily compute draw area accounting for insets
            Rect bounds = metrics.getBounds();

            // e.g. bounds of 1080x2400 with a top inset of 80 and a bottom inset of 126 give
            // 1080x2194 pixels before conversion.
            Size insetsBounds =  new Size(bounds.width() - insetsWidth,
                    bounds.height() - insetsHeight);
            maxSize.x = GNUtil.convertPxToDp(insetsBounds.getWidth(), context);
            maxSize.y = GNUtil.convertPxToDp(insetsBounds.getHeight(), context);
        }
    }

    public int[] getScaledRect() {
        return scaledRect;
    }


}
