package jp.co.privonia.gnadsdk.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerListener;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

/**
 * Public wrapper that owns one GNSVastVideoPlayerView as its only child and forwards every call to
 * it. Each constructor creates that child, so later calls find it already set.
 */
public class GNSVideoPlayerView extends FrameLayout {

  /**
   * Assigned once in initVideoPlayer and never cleared here. The null checks below only matter if
   * the field is reset.
   */
  private GNSVastVideoPlayerView videoView;
  /**
   * Read by videoListener on every callback, so a replaced listener takes effect for the next
   * event without re-registering anything.
   */
  private GNSVideoPlayerListener listener;
  private GNAdLogger logger;
  /**
   * Kept only for the no-argument load(). A later setVastXml changes what the next load() reads
   * and does not affect a load already started.
   */
  private String vastXml;

  public GNSVideoPlayerView(Context context) {
    super(context, null);
    initVideoPlayer(context);
  }

  public GNSVideoPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initVideoPlayer(context);
  }

  public GNSVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initVideoPlayer(context);
  }

  /**
   * WebViewのキャッシュをクリアします。
   */
  @Deprecated
  public GNSVideoPlayerView clearCache() {
    // With no inner view there is nothing to clear, and the call still returns this so chaining
    // keeps working.
    if (videoView != null) {
      videoView.clearCache();
    }
    return this;
  }

  /**
   * 動画プレーヤーを作成します。
   * メインウインドウへの表示やSurfaceの生成等を行い、動画を再生できる状態にします。<br>
   * 動画の再生はloadメソッドでVASTタグまたはVASTファイルのURLを指定してshowメソッドで表示されたタイミングで行われます。
   */
  public void create() {
    logger.debug_i("GNSVideoPlayerView", "create call");
    // create is forwarded only once the inner view exists. Playback itself waits for load and then
    // show.
    if (videoView != null) {
      videoView.create();
    }
  }

  /**
   * 現在の動画の自動ループ設定を取得します。<br>
   * デフォルトの設定値はVASTタグに従います。
   * @return true: 自動ループオン<br>
   * false: 自動ループオフ
   * @see #setAutoLoop(boolean)
   * @see #setMuted(boolean)
   * @see #getMuted()
   * @see #setVisibilityMuteButton(boolean)
   * @see #getVisibilityMuteButton()
   */
  public boolean getAutoLoop() {
    if (videoView != null) {
      return videoView.getAutoLoop();
    }
    // Reports false when there is no inner view, so false can mean either that looping is off or
    // that no player exists.
    return false;
  }

  /**
   * 動画の現在の再生時間を取得します。
   * @return 現在の再生位置
   * @see #getDuration()
   */
  public float getCurrentPosition() {
    if (videoView != null) {
      return videoView.getCurrentPosition();
    }
    // Logged as an error because 0 is also a valid position at the start of playback and could not
    // be told apart otherwise.
    logger.debug_e("GNSVideoPlayerView", "getCurrentPosition videoView is null");
    return 0;
  }

  /**
   * 動画の総再生時間を取得します。<br>
   * @return 総再生時間
   * @see #getCurrentPosition()
   */
  public float getDuration() {
    if (videoView != null) {
      return videoView.getDuration();
    }
    logger.debug_e("GNSVideoPlayerView", "getDuration videoView is null");
    return 0;
  }

  /**
   * 現在設定されている {@link GNSVideoPlayerListener} を取得します。<br>
   * @return 設定されているリスナー
   * @see #setListener(GNSVideoPlayerListener)
   */
  public GNSVideoPlayerListener getListener() {
    // Returns only the field, so the result does not depend on whether the inner view exists.
    return listener;
  }

  /**
   * 動画のアスペクト比を取得します。(幅 / 高さ)
   * @return 動画のアスペクト比
   */
  public float getMediaFileAspect() {
    if (videoView != null) {
      // Both sizes are cast to float before dividing, so 1920 / 1080 gives about 1.778 instead of
      // integer division's 1. A height of 0 gives Infinity, or NaN if the width is also 0, not an
      // exception.
      return (float)videoView.getMediaFileWidth() / (float)videoView.getMediaFileHeight();
    }
    logger.debug_e("GNSVideoPlayerView", "getMediaFileAspect videoView is null");
    return 0;
  }

  /**
   * メディアファイル(動画)の高さを取得します。<br>
   * メディアファイルはVASTタグ内のMediaFileタグから取得します。
   * @return メディアファイルの高さ (ピクセル)
   * @see #getMediaFileWidth()
   */
  public int getMediaFileHeight() {
    if (videoView != null) {
      return videoView.getMediaFileHeight();
    }
    logger.debug_e("GNSVideoPlayerView", "getMediaFileHeight videoView is null");
    return 0;
  }

  /**
   * メディアファイル(動画)の幅を取得します。<br>
   * メディアファイルはVASTタグ内のMediaFileタグから取得します。
   * @return メディアファイルの幅 (ピクセル)
   * @see #getMediaFileHeight()
   */
  public int getMediaFileWidth() {
    if (videoView != null) {
      return videoView.getMediaFileWidth();
    }
    logger.debug_e("GNSVideoPlayerView", "getMediaFileWidth videoView is null");
    return 0;
  }

  /**
   * 現在の動画のミュート設定を取得します。<br>
   * デフォルト値:false
   * @return true:ミュートオン<br>
   * false:ミュートオフ(音声再生)
   * @see #setMuted(boolean)
   * @see #setAutoLoop(boolean)
   * @see #getAutoLoop()
   * @see #setVisibilityMuteButton(boolean)
   * @see #getVisibilityMuteButton()
   */
  public boolean getMuted() {
    if (videoView != null) {
      return videoView.getMuted();
    }
    return false;
  }

  /**
   * 現在の動画の現在の再生時間ラベルの表示状態を取得します。
   * @return true:表示させる。false:非表示
   * @see #setVisibilityCurrentTimeLabel(boolean)
   */
  public boolean getVisibilityCurrentTimeLabel() {
    if (videoView != null) {
      return videoView.getVisibilityCurrentTimeLabel();
    }
    return false;
  }

  /**
   * 現在の動画のミュートボタンの表示状態を取得します。
   * @return true:表示させる。false:非表示
   * @see #setVisibilityMuteButton(boolean)
   * @see #setAutoLoop(boolean)
   * @see #getAutoLoop()
   * @see #setMuted(boolean)
   * @see #getMuted()
   */
  public boolean getVisibilityMuteButton() {
    if (videoView != null) {
      return videoView.getVisibilityMuteButton();
    }
    return false;
  }

  /**
   * 現在の動画のプログレスバーの表示状態を取得します。
   * @return true:表示させる。false:非表示
   * @see #setVisibilityProgressbar(boolean)
   */
  public boolean getVisibilityProgressbar() {
    if (videoView != null) {
      return videoView.getVisibilityProgressbar();
    }
    return false;
  }

  /**
   * 現在の動画のリプレイボタン表示状態を取得します。<br>
   * @return true:表示させる。false:非表示
   * @see #setVisibilityReplayButton(boolean)
   */
  public boolean getVisibilityReplayButton() {
    if (videoView != null) {
      return videoView.getVisibilityReplayButton();
    }
    return false;
  }

  /**
   * 動画の再生状態を取得します。
   * @return true:再生中 false:停止中
   */
  public boolean isPlaying() {
    if (videoView != null) {
      // Delegates to isPlayingInView, the inner view's notion of playing while displayed.
      return videoView.isPlayingInView();
    }
    logger.debug_e("GNSVideoPlayerView", "isPlaying videoView is null");
    return false;
  }

  /**
   * 広告を再生する準備ができているかを取得します。<br>
   * すべてのロードプロセスが成功し、showメソッドで広告を再生する準備ができればtrueになります。<br>
   * ロード時にエラーになる場合や広告の再生に失敗した場合はfalseになります。
   * @return true : ロードに成功し広告の再生ができるか、再生の準備ができている状態<br>
   * false : ロード中、ロードに失敗、広告の再生失敗によりすぐに広告が再生できない状態
   */
  public boolean isReady() {
    if (videoView != null) {
      return videoView.isAdReady();
    }
    return false;
  }

  /**
   * setVastXmlで設定したVASTタグを読み込みます。<br>
   * @return GNSVideoPlayerViewインスタンス
   * @see #loadUrl(String)
   * @see #loadXml(String)
   * @see #setVastXml(String)
   */
  public synchronized GNSVideoPlayerView load() {
    logger.debug_i("GNSVideoPlayerView", "load");
    // Always treats the stored string as XML, never as a URL. Whatever setVastXml stored,
    // including null, is passed on unchanged.
    return loadExec(vastXml, LoadType.XML);
  }

  /**
   * VASTファイルのURLを読み込みます。<br>
   * 動画の読み込みに成功すると、GNSVideoPlayerViewがshowメソッドで表示されたタイミングで再生が開始されます。
   * @param vastFileUrl VASTファイルのURL
   * @return GNSVideoPlayerViewインスタンス
   * @see #loadXml(String)
   * @see #load()
   */
  public synchronized GNSVideoPlayerView loadUrl(String vastFileUrl) {
    logger.debug_i("GNSVideoPlayerView", "loadUrl url=" + vastFileUrl);
    return loadExec(vastFileUrl, LoadType.URL);
  }

  /**
   * VASTタグを読み込みます。
   * @param vastXml VASTタグ
   * @return GNSVideoPlayerViewインスタンス
   * @see #loadUrl(String)
   * @see #load()
   */
  public synchronized GNSVideoPlayerView loadXml(String vastXml) {
    logger.debug_i("GNSVideoPlayerView", "loadXml");
    return loadExec(vastXml, LoadType.XML);
  }

  /**
   * 動画を一時停止します。
   * 再開する場合はresumeメソッドを使用します。
   * @see #resume()
   */
  public void pause() {
    logger.debug_i("GNSVideoPlayerView", "pause call");
    if (videoView != null) {
      videoView.pause();
    }
  }

  /**
   * 動画プレーヤーを削除します。
   * showメソッドで表示中の場合は画面から消去されます。
   * 動画プレーヤーの破棄、広告の再生に使用したSurface(メモリ)の開放
   * や、表示中の場合は画面から消去、spさせていた広告処理マネージャーのシャットダウン等を行います。
   * @see #create()
   */
  public void remove() {
    logger.debug_i("GNSVideoPlayerView", "remove call");
    if (videoView != null) {
      // Releases the inner player but keeps the child view and the field. Whether calls after this
      // still work depends on the inner view.
      videoView.release();
    }
  }

  /**
   * 動画を再生します。
   * @return GNSVideoPlayerViewインスタンス
   */
  public synchronized GNSVideoPlayerView replay() {
    if (videoView != null) {
      videoView.restartPlayback();
    }
    return this;
  }

  /**
   * 動画の再生を再開します。
   * @see #pause()
   */
  public void resume() {
    logger.debug_i("GNSVideoPlayerView", "resume call");
    if (videoView != null) {
      videoView.resume();
    }
  }

  /**
   * 現在のアクティビティを設定します。
   * @param activity 現在のアクティビティ
   * @see #create()
   * @see #loadUrl(String)
   * @see #loadXml(String)
   */
  public GNSVideoPlayerView setActivity(Activity activity) {
    // No null check here. This relies on every constructor having run initVideoPlayer, which
    // always assigns videoView.
    videoView.setActivity(activity);
    return this;
  }

  /**
   * 動画の自動ループ設定をします。<br>
   * デフォルト値:VASTに従う
   * @param autoLoop true:自動ループオン false:自動ループオフ
   * @see #getAutoLoop()
   * @see #setMuted(boolean)
   * @see #getMuted()
   * @see #setVisibilityMuteButton(boolean)
   * @see #getVisibilityMuteButton()
   */
  public GNSVideoPlayerView setAutoLoop(boolean autoLoop) {
    if (videoView != null) {
      videoView.setAutoLoop(autoLoop);
    }
    return this;
  }

  /**
   * リスナーを設定します。<br>
   * @param listener GNSVideoPlayerListener
   * @return GNSVideoPlayerViewインスタンス
   * @see #getListener()
   */
  public GNSVideoPlayerView setListener(GNSVideoPlayerListener listener) {
    // The caller's listener is stored before re-registering the adapter, so the adapter sees it
    // from the next event on.
    this.listener = listener;
    if (videoView != null) {
      // Registers the internal adapter, not the caller's listener. The adapter forwards to
      // whatever is in listener, which may be null.
      videoView.setListener(videoListener);
    }
    return this;
  }

  /**
   * 動画のミュートをするかしないかの設定をします。<br>
   * デフォルト値 : false
   * @param muted true:ミュートオン false:ミュートオフ(音声再生)
   * @see #getMuted()
   * @see #setAutoLoop(boolean)
   * @see #getAutoLoop()
   * @see #setVisibilityMuteButton(boolean)
   * @see #getVisibilityMuteButton()
   */
  public GNSVideoPlayerView setMuted(boolean muted) {
    if (videoView != null) {
      videoView.setMuted(muted);
    }
    return this;
  }

  /**
   * VASTタグを設定します。<br>
   * @param vastXml VASTタグ
   * @return GNSVideoPlayerViewインスタンス
   */
  public GNSVideoPlayerView setVastXml(String vastXml) {
    // Only stores the tag. Nothing loads until load() is called.
    this.vastXml = vastXml;
    return this;
  }

  /**
   * 動画の現在の再生時間ラベルの表示状態を設定します。
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityCurrentTimeLabel()
   */
  public GNSVideoPlayerView setVisibilityCurrentTimeLabel(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityCurrentTimeLabel(visibility);
    }
    return this;
  }

  /**
   * 動画のミュートボタンの表示状態を設定します。
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityMuteButton()
   * @see #setAutoLoop(boolean)
   * @see #getAutoLoop()
   * @see #setMuted(boolean)
   * @see #getMuted()
   */
  public GNSVideoPlayerView setVisibilityMuteButton(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityMuteButton(visibility);
    }
    return this;
  }

  /**
   * 動画の プログレスバーの表示状態を設定します。
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityProgressbar()
   */
  public GNSVideoPlayerView setVisibilityProgressbar(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityProgressbar(visibility);
    }
    return this;
  }

  /**
   * 動画のリプレイボタン表示状態を設定します。
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityReplayButton()
   */
  public GNSVideoPlayerView setVisibilityReplayButton(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityReplayButton(visibility);
    }
    return this;
  }

  /**
   * ロードが成功して動画プレーヤーが表示可能であれば動画をアプリ内に表示します。<br>
   * すでに表示されている場合は無視されます。
   * @return GNSVideoPlayerViewインスタンス
   * @see #create()
   */
  public synchronized GNSVideoPlayerView show() {
    // Forwarded unconditionally. Per the doc above, the inner view ignores it when already shown
    // or not ready.
    if (videoView != null) {
      videoView.show();
    }

    return this;
  }

  /**
   * 動画の再生を開始します。
   */
  public void start() {
    logger.debug_i("GNSVideoPlayerView", "start call");
    if (videoView != null) {
      videoView.start();
    }
  }

  /**
   * 動画の再生を終了します。
   */
  public void stop() {
    logger.debug_i("GNSVideoPlayerView", "stop call");
    if (videoView != null) {
      videoView.stop();
    }
  }

  /**
   * Guarded so repeated calls do not add a second child. The field initializer for videoListener
   * has already run before any constructor body, so it is non-null here.
   */
  private GNSVideoPlayerView initVideoPlayer(Context context) {
    if (this.videoView != null) {
      return this;
    }

    // The logger is fetched before anything else logs, because every public method uses it
    // unconditionally.
    logger = GNAdLogger.getInstance();
    logger.setManifestMetaData(context);
    logger.debug_i("GNSVideoPlayerView", "initVideoPlayer videoView == null");

    videoView = new GNSVastVideoPlayerView(context);
    // Hook the adapter up before the view is added, so events from the inner view are never
    // missed.
    videoView.setListener(videoListener);
    // Fills the width and wraps the height. The inner view decides its own height.
    addView(videoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    return this;
  }

  /**
   * The parameter holds a URL for URL and raw VAST XML for XML. The name comes from the URL case
   * only.
   */
  private synchronized GNSVideoPlayerView loadExec(String url, LoadType type) {

    logger.debug_i("GNSVideoPlayerView", "loadExec loadType=" + type);

    if (videoView != null) {
      logger.debug_i("GNSVideoPlayerView", "loadExec videoView != null");
      // Any other LoadType value is silently ignored. Only URL and XML exist.
      if (type == LoadType.URL) {
        videoView.loadUrl(url);
      } else if (type == LoadType.XML) {
        videoView.loadXml(url);
      }
    } else {
        logger.debug_i("GNSVideoPlayerView", "loadExec videoView == null");
    }

    return this;
  }

  private enum LoadType {
    URL, XML
  }

  /**
   * Adapter translating internal callbacks into the public listener, passing this wrapper instead
   * of the inner view. Each event is dropped when no listener is set.
   */
  private GNSVastVideoPlayerListener videoListener = new GNSVastVideoPlayerListener() {

    @Override
    public void onVideoPlayClose() {
      if (listener != null) {
        listener.onVideoClose(GNSVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoPlayComplete() {
      if (listener != null) {
        listener.onVideoPlayComplete(GNSVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoFailWithError(GNSException e) {
      if (listener != null) {
        listener.onVideoFailWithError(GNSVideoPlayerView.this, e);
      }
    }

    @Override
    public void onVideoReceiveSetting() {
      if (listener != null) {
        listener.onVideoReceiveSetting(GNSVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoStartPlaying() {
      if (listener != null) {
        listener.onVideoStartPlaying(GNSVideoPlayerView.this);
      }
    }
  };
}
