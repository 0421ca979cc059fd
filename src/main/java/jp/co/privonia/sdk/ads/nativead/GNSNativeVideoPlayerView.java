/*
 * Hosts one GNSVastVideoPlayerView child and forwards loading, playback and display-option calls
 * to it, while relaying its events to a GNSNativeVideoPlayerListener. Each constructor builds the
 * child through initVideoPlayer, which adds it at full width and content height and registers the
 * videoListener bridge. VAST XML reaches the child either from setVastXml followed by load(), or
 * straight from a GNNativeAd; both routes end in loadExec. Most methods check the child first and,
 * when it is absent, return 0, false or this instead of forwarding.
 */
package jp.co.privonia.sdk.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerListener;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

public class GNSNativeVideoPlayerView extends FrameLayout {

  /**
   * Selects which of the child's loading methods loadExec calls: URL goes to loadUrl, XML goes to
   * loadXml.
   */
  public enum LoadType {
    URL, XML
  }

  /**
   * The child player that does the real work; every public method except getListener and
   * setVastXml delegates to it.
   */
  protected GNSVastVideoPlayerView videoView;
  protected GNAdLogger logger;
  /**
   * Read on each event by videoListener, so swapping or clearing it takes effect for the next
   * callback.
   */
  protected GNSNativeVideoPlayerListener listener;
  /**
   * Held only until load() passes it on; load(GNNativeAd) does not read or change it.
   */
  private String vastXml;

  public GNSNativeVideoPlayerView(Context context) {
    super(context, null);
    initVideoPlayer(context);
  }

  public GNSNativeVideoPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initVideoPlayer(context);
  }

  public GNSNativeVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initVideoPlayer(context);
  }

  /**
   * The early return means a repeat call adds no second child view and keeps the existing player.
   * The logger comes from a shared instance and is configured with the context's manifest metadata
   * before the first log line is written.
   */
  protected GNSNativeVideoPlayerView initVideoPlayer(Context context) {
    if (this.videoView != null) {
      return this;
    }

    logger = GNAdLogger.getInstance();
    logger.setManifestMetaData(context);
    logger.debug_i("GNSNativeVideoPlayerView", "initVideoPlayer videoView == null");

    videoView = new GNSVastVideoPlayerView(context);
    // The bridge must be registered before any load, or the events it produces would not reach the
    // listener.
    videoView.setListener(videoListener);
    addView(videoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    return this;
  }

  /**
   * 動画の現在の再生時間を取得します。
   *
   * @return 現在の再生位置
   * @see #getDuration()
   */
  public float getCurrentPosition() {
    // Playback queries return 0 and log an error when there is no player. The boolean getters
    // below fall back to false without logging.
    if (videoView != null) {
      return videoView.getCurrentPosition();
    }
    logger.debug_e("GNSNativeVideoPlayerView", "getCurrentPosition videoView is null");
    return 0;
  }

  /**
   * 動画の総再生時間を取得します。
   *
   * @return 総再生時間
   * @see #getCurrentPosition()
   */
  public float getDuration() {
    if (videoView != null) {
      return videoView.getDuration();
    }
    logger.debug_e("GNSNativeVideoPlayerView", "getDuration videoView is null");
    return 0;
  }

  /**
   * 現在設定されている {@link GNSNativeVideoPlayerListener}を取得します
   *
   * @return 設定されているリスナー
   * @see #setListener(GNSNativeVideoPlayerListener)
   */
  public GNSNativeVideoPlayerListener getListener() {
    return listener;
  }

  /**
   * 動画のアスペクト比を取得します。(幅 / 高さ)
   *
   * @return 動画のアスペクト比
   */
  public float getMediaFileAspect() {
    if (videoView != null) {
      // Both sides are cast to float, so the division is not truncated: 1280 by 720 gives about
      // 1.78 rather than 1. A height of 0 yields Infinity, or NaN when the width is also 0, rather
      // than an exception.
      return (float) videoView.getMediaFileWidth() / (float) videoView.getMediaFileHeight();
    }
    logger.debug_e("GNSNativeVideoPlayerView", "getMediaFileAspect videoView is null");
    return 0;
  }

  /**
   * メディアファイル(動画)の高さを取得します。<br>
   * メディアファイルはVASTタグ内のMediaFileタグから取得します。
   *
   * @return メディアファイルの高さ (ピクセル)
   * @see #getMediaFileWidth()
   */
  public int getMediaFileHeight() {
    if (videoView != null) {
      return videoView.getMediaFileHeight();
    }
    logger.debug_e("GNSNativeVideoPlayerView", "getMediaFileHeight videoView is null");
    return 0;
  }

  /**
   * メディアファイル(動画)の幅を取得します。<br>
   * メディアファイルはVASTタグ内のMediaFileタグから取得します。
   *
   * @return メディアファイルの幅 (ピクセル)
   * @see #getMediaFileHeight()
   */
  public int getMediaFileWidth() {
    if (videoView != null) {
      return videoView.getMediaFileWidth();
    }
    logger.debug_e("GNSNativeVideoPlayerView", "getMediaFileWidth videoView is null");
    return 0;
  }

  /**
   * 現在の動画のミュート設定を取得します。<br>
   * デフォルト値:false
   *
   * @return true:ミュートオン<br>
   * false:ミュートオフ(音声再生)
   * @see #setMuted(boolean)
   */
  public boolean getMuted() {
    if (videoView != null) {
      return videoView.getMuted();
    }
    return false;
  }

  /**
   * 現在の動画のミュートボタンの表示状態を取得します。
   *
   * @return true:表示させる。false:非表示
   * @see #setVisibilityMuteButton(boolean)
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
   *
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
   *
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
   *
   * @return true:再生中 false:停止中
   */
  public boolean isPlaying() {
    if (videoView != null) {
      return videoView.isPlayingInView();
    }
    logger.debug_e("GNSNativeVideoPlayerView", "isPlaying videoView is null");
    return false;
  }

  /**
   * 広告を再生する準備ができているかを取得します。<br>
   * すべてのロードプロセスが成功し、showメソッドで広告を再生する準備ができればtrueになります。<br>
   * ロード時にエラーになる場合や広告の再生に失敗した場合はfalseになります。
   *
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
   *
   * @return GNSNativeVideoPlayerViewインスタンス
   * @see #setVastXml(String)
   */
  public synchronized GNSNativeVideoPlayerView load() {
    // load and loadExec lock the same monitor, and Java locks are reentrant, so the nested
    // synchronized call does not block.
    logger.debug_i("GNSNativeVideoPlayerView", "load");
    return loadExec(vastXml, LoadType.XML);
  }

  /**
   * ネイティブ広告のVASTタグを読み込みます。
   *
   * @param ad ネイティブ広告
   * @return GNSNativeVideoPlayerViewインスタンス
   */
  public synchronized GNSNativeVideoPlayerView load(GNNativeAd ad) {
    logger.debug_i("GNSNativeVideoPlayerView", "load");
    // The ad's XML is passed straight through. A null ad throws NullPointerException when its
    // field is read.
    return loadExec(ad.vast_xml, LoadType.XML);
  }

  /**
   * 動画を一時停止します。
   * 再開する場合はresumeメソッドを使用します。
   *
   * @see #resume()
   */
  public void pause() {
    logger.debug_i("GNSNativeVideoPlayerView", "pause call");
    if (videoView != null) {
      videoView.pause();
    }
  }

  /**
   * 動画プレーヤーを削除します。
   * showメソッドで表示中の場合は画面から消去されます。
   * 動画プレーヤーの破棄、広告の再生に使用したSurface(メモリ)の開放
   * や、表示中の場合は画面から消去、spさせていた広告処理マネージャーのシャットダウン等を行います。
   */
  public void remove() {
    logger.debug_i("GNSNativeVideoPlayerView", "remove call");
    if (videoView != null) {
      // The child stays attached and the field stays non-null, so calls made after remove are
      // still forwarded to the released player.
      videoView.release();
    }
  }

  /**
   * 動画を再生します。
   *
   * @return GNSNativeVideoPlayerViewインスタンス
   */
  public synchronized GNSNativeVideoPlayerView replay() {
    if (videoView != null) {
      // Unlike the other playback calls, this one writes no log line.
      videoView.restartPlayback();
    }
    return this;
  }

  /**
   * 動画の再生を再開します。
   *
   * @see #pause()
   */
  public void resume() {
    logger.debug_i("GNSNativeVideoPlayerView", "resume call");
    if (videoView != null) {
      videoView.resume();
    }
  }

  /**
   * 現在のアクティビティを設定します。
   *
   * @param activity 現在のアクティビティ
   */
  public GNSNativeVideoPlayerView setActivity(Activity activity) {
    // Has no null check; it relies on the constructor having created videoView.
    videoView.setActivity(activity);
    return this;
  }

  /**
   * リスナーを設定します。<br>
   *
   * @param listener GNSNativeVideoPlayerListener
   * @return GNSNativeVideoPlayerViewインスタンス
   * @see #getListener()
   */
  public GNSNativeVideoPlayerView setListener(GNSNativeVideoPlayerListener listener) {
    this.listener = listener;
    if (videoView != null) {
      // Registers the same internal bridge again rather than the caller's listener. The bridge
      // looks up the listener field on each event, so a null listener simply silences all
      // callbacks.
      videoView.setListener(videoListener);
    }
    return this;
  }

  /**
   * 動画のミュートをするかしないかの設定をします。<br>
   * デフォルト値 : false
   *
   * @param muted true:ミュートオン false:ミュートオフ(音声再生)
   * @see #getMuted()
   */
  public GNSNativeVideoPlayerView setMuted(boolean muted) {
    if (videoView != null) {
      videoView.setMuted(muted);
    }
    return this;
  }

  /**
   * VASTタグを設定します。<br>
   *
   * @param vastXml VASTタグ
   * @return GNSNativeVideoPlayerViewインスタンス
   */
  public GNSNativeVideoPlayerView setVastXml(String vastXml) {
    this.vastXml = vastXml;
    return this;
  }

  /**
   * 動画のミュートボタンの表示状態を設定します。
   *
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityMuteButton()
   * @see #setMuted(boolean)
   * @see #getMuted()
   */
  public GNSNativeVideoPlayerView setVisibilityMuteButton(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityMuteButton(visibility);
    }
    return this;
  }

  /**
   * 動画の プログレスバーの表示状態を設定します。
   *
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityProgressbar()
   */
  public GNSNativeVideoPlayerView setVisibilityProgressbar(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityProgressbar(visibility);
    }
    return this;
  }

  /**
   * 動画のリプレイボタン表示状態を設定します。
   *
   * @param visibility true:表示させる。false:非表示
   * @see #getVisibilityReplayButton()
   */
  public GNSNativeVideoPlayerView setVisibilityReplayButton(boolean visibility) {
    if (videoView != null) {
      videoView.setVisibilityReplayButton(visibility);
    }
    return this;
  }

  /**
   * ロードが成功して動画プレーヤーが表示可能であれば動画をアプリ内に表示します。<br>
   * すでに表示されている場合は無視されます。
   *
   * @return GNSNativeVideoPlayerViewインスタンス
   */
  public synchronized GNSNativeVideoPlayerView show() {
    if (videoView != null) {
      videoView.show();
    }
    return this;
  }

  /**
   * The url parameter carries either a URL or raw XML, depending on type. Any type other than URL
   * or XML would be logged and otherwise ignored.
   */
  protected synchronized GNSNativeVideoPlayerView loadExec(String url, LoadType type) {

    logger.debug_i("GNSNativeVideoPlayerView", "load loadType=" + type);

    if (videoView != null) {
      logger.debug_i("GNSNativeVideoPlayerView", "load videoView != null");
      if (type == LoadType.URL) {
        videoView.loadUrl(url);
      } else if (type == LoadType.XML) {
        videoView.loadXml(url);
      }
    } else {
      logger.debug_i("GNSNativeVideoPlayerView", "load videoView == null");
    }
    return this;
  }

  /**
   * Translates the child's five callbacks into listener calls that carry this view as the source.
   * The close event is renamed from onVideoPlayClose to onVideoClose.
   */
  protected GNSVastVideoPlayerListener videoListener = new GNSVastVideoPlayerListener() {
    @Override
    public void onVideoPlayClose() {
      if (listener != null) {
        listener.onVideoClose(GNSNativeVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoPlayComplete() {
      if (listener != null) {
        listener.onVideoPlayComplete(GNSNativeVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoFailWithError(GNSException e) {
      if (listener != null) {
        listener.onVideoFailWithError(GNSNativeVideoPlayerView.this, e);
      }
    }

    @Override
    public void onVideoReceiveSetting() {
      if (listener != null) {
        listener.onVideoReceiveSetting(GNSNativeVideoPlayerView.this);
      }
    }

    @Override
    public void onVideoStartPlaying() {
      if (listener != null) {
        listener.onVideoStartPlaying(GNSNativeVideoPlayerView.this);
      }
    }
  };
}
