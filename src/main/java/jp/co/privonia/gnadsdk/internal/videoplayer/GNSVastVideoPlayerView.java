/*
 * Plays a VAST video ad inside a FrameLayout and reports playback to the ad's tracking URLs and to
 * a GNSVastVideoPlayerListener. loadUrl or loadXml hand the VAST data to GNSVastRequest, and
 * vastRequestListener then caches the media file, after which onVideoSettingReady marks the ad as
 * loaded. show builds the video view and overlay controls, and the in-view check attaches them;
 * once the VideoView reports it is prepared, playback starts and a background thread polls the
 * position every 250 ms to fire progress and quartile events and to load the end card near the
 * end. The statusPlay field is shared by the main thread and that polling thread: the thread runs
 * only while it is PLAYING, and completion sets FINISHED, which either shows the end card or
 * replays when autoLoop is set.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.cache.GNSCacheService;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheck;
import jp.co.privonia.gnadsdk.internal.inview.GNSInViewCheckListener;
import jp.co.privonia.gnadsdk.internal.mediation.GNSPrefUtil;

/**
 * VAST動画を再生するViewクラス
 */
public class GNSVastVideoPlayerView extends FrameLayout {
    private Context context;
    private final GNAdLogger logger;
    private VideoView videoView = null;
    private ProgressBar loadingBar, seekProgressBar;
    private Button playButton;
    /**
     * Whether the in-view check last saw this view on screen; startVideoPlayback does nothing
     * unless it is PLAY, so an ad scrolled out of view cannot start.
     */
    private enum StatusPlayInView {
        PLAY,
        PAUSE
    }

    /**
     * 動画再生状態の列挙型
     */
    public enum StatusPlay {
        /**
         * BEFOREPLAY lasts from load until the player is prepared, PLAYING keeps the polling
         * thread alive, SUSPENDED marks a pause that resumeVideoPlayer can undo, and FINISHED is
         * set by the completion handler.
         */
        BEFOREPLAY,
        PLAYING,
        SUSPENDED,
        FINISHED
    }

    /**
     * Written only by the play and pause buttons' click handlers.
     */
    private enum StatusPlayButton {
        PLAY,
        PAUSE
    }

    private Button pauseButton;
    private ImageButton muteButton;
    private ImageButton replayButton;
    private ImageButton closeButton;
    private LinearLayout timeLabelLayout;
    private TextView currentTimeText;
    private TextView durationText;
    /**
     * The polling thread built in createTrackingThread; pauseVideoPlayer and the close button wait
     * up to 100 ms for it after leaving PLAYING.
     */
    private Thread playThread;
    /**
     * Bound to the main looper so the polling thread, downloaders and tracking requests can post
     * view updates back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by the polling thread on each pass of its loop, so any change away from PLAYING ends
     * that thread within about one 250 ms sleep.
     */
    private StatusPlay statusPlay = StatusPlay.BEFOREPLAY;
    private StatusPlayInView statusPlayInView = StatusPlayInView.PAUSE;
    private StatusPlayButton playButtonState;
    /**
     * Starts as true, so playback is silent until the user or setMuted turns the sound on.
     */
    private boolean muted = true;
    /**
     * Last known playback position in ms. The polling thread, pauseVideoPlayer and the completion
     * handler write it; startVideoPlayback seeks back to it, and the tracking macros report it.
     */
    private int currentPositionMs = 0;
    /**
     * Duration in ms as reported by the prepared MediaPlayer; zero until then, which is why
     * getDuration falls back to the VAST value.
     */
    private int durationMsInt = 0;
    /**
     * Same duration held as a double so the percent played is computed without integer division:
     * 7500 / 30000.0 * 100 gives 25.0.
     */
    private double durationMs;
    /**
     * These once-per-load flags keep each event from being sent twice. resetState clears them on a
     * new load, while replay leaves them set, so a replay does not resend them.
     */
    private boolean impressionSent = false;
    private boolean startSent = false;
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    private boolean completeSent = false;
    private GNSVastXmlParser vastXmlParser;
    /**
     * Per-offset progress trackings, refetched from the parser each time a polling thread is
     * created; a Tracking whose finished flag is set is not sent again.
     */
    private List<GNSVastXmlParser.Tracking> progressOffsetTrackings;
    private List<GNSVastXmlParser.Tracking> progressPercentTrackings;
    private GNSVastVideoPlayerListener listener;
    private Activity activity;
    /**
     * Set once the end card has started loading in the last three seconds of playback; replay
     * clears it so the next run loads it again.
     */
    private boolean endCardShown = false;
    private ImageView endCardImageView;
    private WebView endCardWebView;
    private boolean creativeViewSent = false;
    /**
     * Stays null until the VideoView reports it is prepared; applyMuteVolume and
     * onVideoPlayerPrepared rely on that to skip work before then.
     */
    private MediaPlayer mediaPlayer;
    private GNSVastRequest vastRequest;
    /**
     * Set on the first prepare; until then handleClickThrough ignores taps.
     */
    private boolean prepared = false;
    /**
     * Keeps onVideoSettingReady from notifying the listener twice for one load; resetState clears
     * it.
     */
    private boolean settingComplete = false;
    /**
     * Set when the media is ready and cleared by prepareAndShow, so show succeeds once per load.
     */
    private boolean adLoaded = false;
    private boolean autoLoop = false;
    /**
     * The visibility flags are kept apart from the controls because the controls only exist after
     * show; the update methods apply each flag whenever the control is present.
     */
    private boolean muteButtonVisible = true;
    private boolean progressbarVisible = true;
    private boolean timeLabelVisible = false;
    private boolean replayButtonVisible = true;
    private boolean closeButtonVisible = false;
    /**
     * Starts from the VAST MediaFile size and is replaced by the cached file's real size in
     * updateMediaFileSize.
     */
    private int mediaFileHeight = 0;
    private int mediaFileWidth = 0;
    private GNSInViewCheck inViewCheck;
    /**
     * Passed to each new GNSInViewCheck; applyInOutViewRatios replaces it with the VAST in-view
     * ratio, for example 0.5 becomes 50.
     */
    private int inViewRatioPercent = 50;
    /**
     * Counts failed attempts by prepareRunnable; it is reset after a success.
     */
    private int prepareRetryCount = 0;

    /**
     * コンストラクタ
     *
     * @param context ビューを作成するアクティビティコンテキスト
     */
    public GNSVastVideoPlayerView(Context context) {
        super(context);

        // Later cache lookups for the media file go through GNSCacheService, so it is initialized
        // with the context here, before any load.
        this.context = context;
        this.logger = GNAdLogger.getInstance();
        GNSCacheService.init(context);
    }

    /**
     * The replay button appears only after playback has finished and only if replay is allowed;
     * INVISIBLE keeps its layout space. The null checks cover calls made before show has created
     * the controls.
     */
    private void updateReplayVisibility() {
        if (replayButtonVisible && statusPlay == StatusPlay.FINISHED) {
            if (replayButton != null) {
                replayButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (replayButton != null) {
                replayButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on the main thread, where the polling thread posts it, because a WebView must be used
     * from the UI thread. Setting a WebViewClient keeps links that the end card follows inside
     * this WebView.
     */
    private void loadEndCardWebPage() {
        this.endCardWebView.setWebViewClient(new WebViewClient());
        this.endCardWebView.loadUrl(this.vastXmlParser.getEndCardResourceUrl());
        WebSettings ws = endCardWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        logger.debug_i("GNSVastVideoPlayerView", "requestEndCardHtml urlendcardResource=" + this.vastXmlParser.getEndCardResourceUrl());
    }

    /**
     * Only a player paused while PLAYING (now SUSPENDED) is resumed. The loading bar is shown and
     * prepareRunnable is run after 100 ms; it calls onVideoPlayerPrepared again, which returns the
     * status to PLAYING, restarts the polling thread and resumes playback.
     */
    private void resumeVideoPlayer() {
        logger.debug_i("GNSVastVideoPlayerView", "resumeVideoPlayer() statusPlay=" + statusPlay);
        if (statusPlay == StatusPlay.SUSPENDED) {
            if (videoView != null) {
                logger.debug_i("GNSVastVideoPlayerView", "resumeVideoPlayer setVisibility(View.VISIBLE");
                loadingBar.setVisibility(View.VISIBLE);
                handler.postDelayed(prepareRunnable, 100);
            }
        }
    }

    /**
     * Synchronized so that the in-view callback and the prepare path cannot both start playback
     * and send the impression at once. It does nothing while the view is out of sight or when the
     * video is already playing.
     */
    private synchronized void startVideoPlayback() {
        if (statusPlayInView != StatusPlayInView.PLAY) {
            return;
        }
        // The field is read once into a local for the null and playing checks because release can
        // set it to null.
        VideoView currentView = videoView;
        if (currentView != null && !currentView.isPlaying()) {
            int mSec = currentPositionMs;
            // A position of 0 needs no seek: that is a fresh start, or a replay that has already
            // sought to 0 itself.
            if (mSec != 0) {
                videoView.seekTo(mSec);
            }
            videoView.start();
            // The impression is recorded as sent even when the VAST data has no impression URLs,
            // so the lookup runs once per load.
            if (!impressionSent) {
                List<String> urlsImp = vastXmlParser.getImpressionUrls();
                logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urlsImp.size() + " impression tracking requests. currentPositionMs=" + currentPositionMs);
                if (urlsImp.size() > 0) {
                    executeTracking("impression", urlsImp.toArray(new String[urlsImp.size()]));
                }
                impressionSent = true;
            }
            // creativeView follows the impression on the first start, with the same once-only
            // rule.
            if (!creativeViewSent) {
                List<String> creativeViewUrls = vastXmlParser.getTrackingUrls(13);
                logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + creativeViewUrls.size() + " creativeView tracking requests. ");
                if (creativeViewUrls.size() > 0) {
                    executeTracking("creativeView", creativeViewUrls.toArray(new String[creativeViewUrls.size()]));
                }
                creativeViewSent = true;
            }
            logger.debug_i("GNSVastVideoPlayerView", "videoView startVideo");
        }
    }

    /**
     * This overrides the size read from the VAST data with the real size of the cached file, when
     * it is available. A file it cannot read, or one without a size, keeps the size from the VAST
     * data.
     */
    private void updateMediaFileSize() {
        try {
            int width = 0;
            int height = 0;
            logger.debug_i("GNSVastVideoPlayerView", "updMediaFileWidthHeight");
            String mediaFileUrl = vastXmlParser.getMediaFileUrl();
            if (GNSCacheService.containsKeyDiskCache(mediaFileUrl)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(GNSCacheService.getFilePathDiskCache(mediaFileUrl));
                    width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } finally {
                    // Released in finally so the native retriever is freed even when parsing the
                    // width or height throws.
                    retriever.release();
                }
            }
            if (width > 0) {
                mediaFileWidth = width;
                logger.debug_i("GNSVastVideoPlayerView", "MediaFile upd width=" + width);
            }
            if (height > 0) {
                mediaFileHeight = height;
                logger.debug_i("GNSVastVideoPlayerView", "MediaFile upd height=" + height);
            }
        } catch (Exception e) {
            logger.debug_e("GNSVastVideoPlayerView", "updMediaFileWidthHeight Err: " + e.getMessage());
        }
    }

    /**
     * The cached copy is used when the disk cache has the media URL; otherwise the VideoView
     * streams straight from the URL, which is the case after a download reported onNotPreload.
     */
    private void setVideoSource() {
        String filePath = vastXmlParser.getMediaFileUrl();
        logger.debug_i("GNSVastVideoPlayerView", "vast xml MediaFilePath = " + filePath);
        if (GNSCacheService.containsKeyDiskCache(filePath)) {
            String filePathDiskCache = GNSCacheService.getFilePathDiskCache(filePath);
            logger.debug_i("GNSVastVideoPlayerView", "containsKeyDiskCache ok filePathDiskCache=" + filePathDiskCache);
            File f = new File(filePathDiskCache);
            logger.debug_i("GNSVastVideoPlayerView", " filecache size=" + f.length() + "bytes");
            videoView.setVideoPath(filePathDiskCache);
        } else {
            logger.debug_e("GNSVastVideoPlayerView", "MediaFile was not cached.");
            videoView.setVideoURI(Uri.parse(filePath));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setVideoListeners() {
        logger.debug_i("GNSVastVideoPlayerView", "videoViewSetVastXml");
        // Each finished tap (ACTION_UP) anywhere on this view opens the click-through. Returning
        // true for every action consumes the gesture, so the later MOVE and UP events keep
        // arriving here.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    logger.debug_i("GNSVastVideoPlayerView", "onTouch: ACTION_UP");
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        logger.debug_i("GNSVastVideoPlayerView", "onTouch: ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        logger.debug_i("GNSVastVideoPlayerView", "onTouch: ACTION_MOVE");
                        break;
                    case MotionEvent.ACTION_UP:
                        logger.debug_i("GNSVastVideoPlayerView", "onTouch: ACTION_UP");
                        logger.debug_i("GNSVastVideoPlayerView", "onTouch: Link URL");
                        handleClickThrough();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        logger.debug_i("GNSVastVideoPlayerView", "onTouch: ACTION_CANCEL");
                        break;
                }
                return true;
            }
        });
        // On completion the status becomes FINISHED, the position is pinned to the full duration
        // so the bar and label show the end, and complete is tracked once.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                logger.debug_i("GNSVastVideoPlayerView", "onCompletion");
                loadingBar.setVisibility(View.GONE);
                setStatusPlay(StatusPlay.FINISHED);
                // Example: a 30000 ms video leaves the bar full and the label at 0:30.
                currentPositionMs = durationMsInt;
                updateProgress();
                if (!completeSent) {
                    completeSent = true;
                    List<String> urlsComp = vastXmlParser.getTrackingUrls(6);
                    logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urlsComp.size() + " event_complete tracking requests.");
                    if (urlsComp.size() > 0) {
                        executeTracking("complete", urlsComp.toArray(new String[urlsComp.size()]));
                    }
                }
                updateCurrentTimeText(formatTime(currentPositionMs / 1000));
                // The in-view check is stopped so scrolling the finished ad out of and back into
                // view does not pause or restart it.
                stopInViewCheck();
                logger.debug_i("GNSVastVideoPlayerView", "autoLoop=" + autoLoop);
                // With autoLoop the video replays at once; otherwise the end card replaces the
                // video: the web page when the VAST data has an end-card resource URL, else the
                // still image.
                if (autoLoop) {
                    replay();
                } else {
                    String endCardUrl = vastXmlParser.getEndCardResourceUrl();
                    if (TextUtils.isEmpty(endCardUrl)) {
                        logger.debug_i("GNSVastVideoPlayerView", "BgImageView Visible.");
                        endCardImageView.setVisibility(View.VISIBLE);
                    } else {
                        logger.debug_i("GNSVastVideoPlayerView", "BgWebView Visible.");
                        endCardWebView.setVisibility(View.VISIBLE);
                    }
                    videoView.setVisibility(View.INVISIBLE);
                }
                // The FINISHED status makes updateMuteButton hide the mute button and
                // updateReplayVisibility show the replay button.
                updateMuteButton();
                updateReplayVisibility();
                if (listener != null) {
                    listener.onVideoPlayComplete();
                    logger.i("GNSVastVideoPlayerView", "Video playback is completed.");
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                logger.debug_i("GNSVastVideoPlayerView", "onPrepared");
                // Kept so that volume changes and the duration can reach the player; the VideoView
                // does not hand it out otherwise.
                mediaPlayer = mp;
                onVideoPlayerPrepared();
            }
        });
        // Playback errors go straight to the listener, not through notifyFailure, so no VAST error
        // URLs are pinged. The media URL is saved through GNSPrefUtil, and isUrlRegistered later
        // refuses any load that uses it.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int errorCode, int extra) {
                logger.debug_e("GNSVastVideoPlayerView", "onError");
                if (errorCode == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    videoView.stopPlayback();
                }
                if (listener != null) {
                    listener.onVideoFailWithError(new GNSException("error", errorCode));
                }
                GNSPrefUtil.saveErrorMediaUrl(getContext(), vastXmlParser.getMediaFileUrl());
                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog of its own and the completion handler does not run.
                return true;
            }
        });
    }

    /**
     * Mute sets both channels to 0, unmute sets both to 1. Calls made before prepare do nothing,
     * because mediaPlayer is null until then. onVideoPlayerPrepared re-applies the setting.
     */
    private void applyMuteVolume() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(muted ? 0.0f : 1.0f, !muted ? 1.0f : 0.0f);
            } catch (IllegalStateException e) {
                logger.debug_e("GNSVastVideoPlayerView", "setVolume Err: " + e.getMessage());
            }
        }
    }

    /**
     * このViewが保持するリソースを開放する
     */
    public void release() {
        // The in-view check is stopped first so no visibility callback restarts playback during
        // teardown. SUSPENDED ends the polling loop, and the thread exits at its null check once
        // the VideoView reference is gone.
        stopInViewCheck();
        logger.debug_i("GNSVastVideoPlayerView", "remove call");
        setStatusPlay(StatusPlay.SUSPENDED);
        playThread = null;
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Removes every child, including nested layouts; a later show or replay has to rebuild the
        // views.
        clearViewTree(this);
    }

    /**
     * 再生済みの動画を再度再生する
     */
    public void restartPlayback() {
        // Unlike the replay button, this replays from any status, not only after FINISHED; after
        // release the VideoView is null and nothing happens.
        if (videoView != null) {
            replay();
        }
    }

    /**
     * ビューのリソースを復旧する
     */
    public void resume() {
        logger.debug_i("GNSVastVideoPlayerView", "resume call");
        // Restarts the in-view check that pause stopped, then resumes playback only if it was
        // paused while playing.
        startInViewCheck();
        resumeVideoPlayer();
    }

    /**
     * 再生を開始する
     *
     * @return 成功時は {@code true}、失敗時は{@code false}
     */
    public boolean show() {
        try {
            // show needs a network connection, an ad that has finished loading, and a player that
            // is neither PLAYING nor SUSPENDED. Each refusal goes through notifyFailure, which
            // pings the VAST error URLs and tells the listener, and show returns false.
            if (!GNUtil.isNetworkConnected(context)) {
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);
            }
            logger.debug_i("GNSVastVideoPlayerView", "show statusPlay=" + statusPlay);
            // Example: a second show before prepare fails with ERR_AD_SHOW_CANNOT because
            // prepareAndShow cleared adLoaded; once prepared it fails with ERR_AD_SHOW_PLAYING;
            // after FINISHED it fails again, so showing once more needs a new load or
            // restartPlayback.
            if (!(statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED)) {
                logger.debug_i("GNSVastVideoPlayerView", "show adLoaded=" + adLoaded);
                if (vastXmlParser == null || !adLoaded) {
                    logger.debug_w("GNSVastVideoPlayerView", "Ad not Ready!");
                    throw new GNSException(GNSException.ERR_AD_SHOW_CANNOT);
                }
                prepareAndShow();
                return true;
            }
            throw new GNSException(GNSException.ERR_AD_SHOW_PLAYING);
        } catch (GNSException e) {
            logger.debug_e("GNSVastVideoPlayerView", "show exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
            return false;
        }
    }

    public void start() {
        // Only logs; playback is driven by show and the in-view check.
        logger.debug_i("GNSVastVideoPlayerView", "start call");
    }

    /**
     * インビュー計測を開始する
     */
    public void startInViewCheck() {
        // Does nothing while a check already exists, so repeated calls do not stack timers. The
        // new check starts with the stored in-view percent, and the VAST ratios are then applied
        // on top.
        if (inViewCheck == null) {
            logger.debug_i("GNSVastVideoPlayerView", "Start GNSInView check");
            inViewCheck = new GNSInViewCheck(context, this, logger, inViewRatioPercent, 1.0f, true);
            if (inViewCheck.getListener() == null) {
                inViewCheck.setListener(inViewListener);
            }
            inViewCheck.startTimer();
            applyInOutViewRatios();
        }
    }

    public void stop() {
        // Only logs; pause and release do the stopping.
        logger.debug_i("GNSVastVideoPlayerView", "stop call");
    }

    /**
     * インビュー計測を停止する
     */
    public void stopInViewCheck() {
        // Stops the timer, drops the listener and forgets the check, so the next startInViewCheck
        // builds a fresh one.
        if (inViewCheck != null) {
            logger.debug_i("GNSVastVideoPlayerView", "Stop GNSInView check");
            inViewCheck.stopTimer();
            if (inViewCheck.getListener() != null) {
                inViewCheck.clearListener();
            }
            inViewCheck = null;
        }
    }

    /**
     * autoLoopパラメータの取得
     *
     * @return autoLoopのパラメータ
     */
    public boolean getAutoLoop() {
        return this.autoLoop;
    }

    /**
     * 現在の再生位置を取得
     *
     * @return 再生位置（秒）
     */
    public float getCurrentPosition() {
        // Converts the stored milliseconds to seconds, for example 12500 ms gives 12.5.
        return this.currentPositionMs / 1000.0f;
    }

    /**
     * 動画のトータル秒数を取得
     *
     * @return トータル秒数
     */
    public float getDuration() {
        float duration = this.durationMsInt / 1000.0f;
        // Before prepare the duration is still 0, so the value declared in the VAST data is
        // returned instead; with no parser it stays 0.
        if (duration == 0.0f) {
            GNSVastXmlParser parser = this.vastXmlParser;
            if (parser != null) {
                duration = parser.getDurationSeconds();
            }
        }
        return duration;
    }

    /**
     * mediaFileHeightを取得
     *
     * @return 広告のデフォルト高さ
     */
    public int getMediaFileHeight() {
        return this.mediaFileHeight;
    }

    /**
     * mediaFileWidthを取得
     *
     * @return 広告のデフォルト幅
     */
    public int getMediaFileWidth() {
        return this.mediaFileWidth;
    }

    /**
     * 音声ミュート状態を取得
     * true：ミュート、false：音声あり
     *
     * @return 現在の音声の状態
     */
    public boolean getMuted() {
        return this.muted;
    }

    /**
     * 再生状況を取得
     *
     * @return 再生状態
     */
    public StatusPlay getPlayStatus() {
        return this.statusPlay;
    }

    /**
     * Visibility(クローズボタン)を取得
     *
     * @return 現在の設定状態
     */
    public boolean getVisibilityCloseButton() {
        return this.closeButtonVisible;
    }

    /**
     * Visibility(再生時間ラベル)を取得
     *
     * @return 現在の設定状態
     */
    public boolean getVisibilityCurrentTimeLabel() {
        return this.timeLabelVisible;
    }

    /**
     * Visibility(ミュートボタン)を取得
     *
     * @return 現在の設定状態
     */
    public boolean getVisibilityMuteButton() {
        return this.muteButtonVisible;
    }

    /**
     * Visibility(進捗バー)を取得
     *
     * @return 現在の設定状態
     */
    public boolean getVisibilityProgressbar() {
        return this.progressbarVisible;
    }

    /**
     * Visibility(リプレイボタン)を取得
     *
     * @return 現在の設定状態
     */
    public boolean getVisibilityReplayButton() {
        return this.replayButtonVisible;
    }

    /**
     * activityを設定
     *
     * @param activity 広告表示させるアクティビティ
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * AutoLoop再生のパラメータ設定
     * true：リプレイ、false：動画再生後はエンドカードを表示
     * <p>
     * デフォルトはfalse
     *
     * @param autoLoop AutoLoop再生設定
     */
    public void setAutoLoop(boolean autoLoop) {
        this.autoLoop = autoLoop;
    }

    /**
     * 動画リスナーの設定
     *
     * @param listener 設定するリスナー
     */
    public void setListener(GNSVastVideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * ミュート状態を設定
     * デフォルトはミュート
     *
     * @param muted ミュートの場合{@code true}、非ミュートの場合{@code false}
     */
    public void setMuted(boolean muted) {
        // The icon is updated at once; the volume is applied now only if the player is prepared,
        // otherwise on prepare.
        this.muted = muted;
        updateMuteButton();
        applyMuteVolume();
    }

    /**
     * Visibility(クローズボタン)を設定
     *
     * @param visible クローズボタンの表示非表示の判断: 表示するなら{@code true}
     */
    public void setVisibilityCloseButton(boolean visible) {
        // Each visibility setter stores the flag and applies it to the control if it exists;
        // controls made later pick the flag up from the update calls in the prepare and
        // first-frame paths.
        closeButtonVisible = visible;
        updateCloseButton();
    }

    /**
     * Visibility(再生時間ラベル)を設定
     *
     * @param visible 再生時間ラベルの表示非表示の判断: 表示するなら{@code true}
     */
    public void setVisibilityCurrentTimeLabel(boolean visible) {
        timeLabelVisible = visible;
        updateTimeLabelVisibility();
    }

    /**
     * Visibility(ミュートボタン)を設定
     *
     * @param visible ミュートボタンの表示非表示の判断: 表示するなら{@code true}
     */
    public void setVisibilityMuteButton(boolean visible) {
        muteButtonVisible = visible;
        updateMuteButton();
    }

    /**
     * Visibility(進捗バー)を設定
     *
     * @param visible 進捗バーの表示非表示の判断: 表示するなら{@code true}
     */
    public void setVisibilityProgressbar(boolean visible) {
        progressbarVisible = visible;
        updateProgressbar();
    }

    /**
     * Visibility(リプレイボタン)を設定
     *
     * @param visible リプレイボタンの表示非表示の判断: 表示するなら{@code true}
     */
    public void setVisibilityReplayButton(boolean visible) {
        replayButtonVisible = visible;
        updateReplayVisibility();
    }

    /**
     * Creates a fresh VideoView for each show or uncached replay and attaches its callbacks.
     */
    private void createVideoView() {
        this.videoView = new VideoView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the VideoView is told not to request audio focus, so the muted ad
            // does not interrupt other audio.
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        videoView.setVisibility(View.VISIBLE);
        setVideoListeners();
    }

    /**
     * Creates every control but attaches only the dummy text; addControls attaches the rest when
     * the view first comes into view. The end-card views read the parser, so a loaded parser is
     * required here.
     */
    private void createUiViews() {
        logger.debug_i("GNSVastVideoPlayerView", "createUiView call");
        setBackgroundColor(android.graphics.Color.WHITE);
        createVideoView();
        createProgressbar();
        createLoadingBar();
        createPlayButton();
        createPauseButton();
        createMuteButton();
        createReplayButton();
        createCloseButton();
        createTimeLabel();
        createEndCardImageView();
        createEndCardWebView();
        addDummyText();
    }

    /**
     * The still image is fetched on its own thread; the task receives the main handler and the
     * image view so it can set the bitmap on the UI thread. A failure goes through notifyFailure;
     * with no end-card URL nothing is fetched.
     */
    private void downloadEndCardImage() {
        logger.debug_i("GNSVastVideoPlayerView", "downloadEndCardStillImageFile start");
        String endCardUrl = this.vastXmlParser.getEndCardUrl();
        if (endCardUrl == null) {
            logger.debug_i("GNSVastVideoPlayerView", "downloadEndCardStillImageFile url is null");
            return;
        }
        logger.debug_i("GNSVastVideoPlayerView", "downloadEndCardStillImageFile url=" + endCardUrl);
        GNSImageRequestTask request = new GNSImageRequestTask(context);
        request.setUrl(endCardUrl);
        request.setViewHandler(handler);
        request.setListener(imageRequestListener);
        if (endCardImageView != null) {
            request.setImageView(endCardImageView);
            logger.debug_i("GNSVastVideoPlayerView", "EndCard ImageFile setImageView");
        }
        logger.debug_i("GNSVastVideoPlayerView", "EndCard ImageFile download execute.");
        new Thread(request).start();
    }

    /**
     * A cache hit reports ready at once, on the calling thread. Otherwise the download runs on a
     * new thread, and mediaDownloaderListener posts the ready call back to the main thread.
     */
    private void downloadMediaFile() {
        String filePath = vastXmlParser.getMediaFileUrl();
        logger.debug_i("GNSVastVideoPlayerView", "downloadMediaFile url=" + filePath);
        GNSMediaDownloader cacher = new GNSMediaDownloader(context);
        cacher.setUrl(filePath);
        if (GNSCacheService.containsKeyDiskCache(filePath)) {
            logger.debug_i("GNSVastVideoPlayerView", "MediaFile exists. no download required.");
            onVideoSettingReady();
            return;
        }
        cacher.setHandler(handler);
        cacher.setListener(mediaDownloaderListener);
        logger.debug_i("GNSVastVideoPlayerView", "MediaFile download execute.");
        new Thread(cacher).start();
    }

    /**
     * Resets the position and end-card flag to BEFOREPLAY, restarts the in-view check and hides
     * both end-card views. The tracking flags stay set, so the rest of the replay sends no start,
     * quartile or complete events again.
     */
    private void replay() {
        logger.debug_i("GNSVastVideoPlayerView", "exec replay");
        currentPositionMs = 0;
        endCardShown = false;
        setStatusPlay(StatusPlay.BEFOREPLAY);
        this.stopInViewCheck();
        this.startInViewCheck();
        this.applyInOutViewRatios();
        String filePath = vastXmlParser.getMediaFileUrl();
        if (endCardImageView != null) {
            endCardImageView.setVisibility(View.INVISIBLE);
        }
        if (endCardWebView != null) {
            endCardWebView.setVisibility(View.INVISIBLE);
        }
        // With the media cached, the existing VideoView is shown again and prepareRunnable re-runs
        // onVideoPlayerPrepared; because the status is BEFOREPLAY rather than FINISHED, that
        // starts playback and a new polling thread.
        if (GNSCacheService.containsKeyDiskCache(filePath)) {
            videoView.setVisibility(View.VISIBLE);
            // The seek happens before prepareRunnable so that onVideoPlayerPrepared resumes from
            // position 0.
            videoView.seekTo(currentPositionMs);
            updateProgress();
            handler.postDelayed(prepareRunnable, 100L);
            return;
        }
        logger.debug_i("GNSVastVideoPlayerView", "Because there is no cache, reexecute the execShow method.");
        // Without a cached file the views and the old MediaPlayer are discarded and prepareAndShow
        // rebuilds everything, since the status is now BEFOREPLAY.
        clearViewTree(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepareAndShow();
    }

    /**
     * Clearing adLoaded makes this load single-use for show. The views are rebuilt and the source
     * set only from BEFOREPLAY or FINISHED; the loading bar stays up until the player is prepared,
     * and starting the in-view check lets the controls be attached once the view is on screen.
     */
    private void prepareAndShow() {
        adLoaded = false;
        currentPositionMs = 0;
        if (statusPlay == StatusPlay.BEFOREPLAY || statusPlay == StatusPlay.FINISHED) {
            createUiViews();
            setVideoSource();
        }
        if (videoView != null) {
            videoView.seekTo(currentPositionMs);
        }
        if (loadingBar != null) {
            logger.debug_i("GNSVastVideoPlayerView", "show loadingbar VISIBLE");
            loadingBar.setVisibility(View.VISIBLE);
        }
        logger.debug_i("GNSVastVideoPlayerView", "show startGNSInViewCheck");
        startInViewCheck();
    }

    /**
     * Copies the VAST in-view and out-view ratios into the active check. A ratio of 0 fails both
     * comparisons and is skipped, and so does NaN, since any comparison with NaN is false.
     */
    private void applyInOutViewRatios() {
        if (vastXmlParser == null) {
            return;
        }
        float inViewRatio = vastXmlParser.getInviewRatio();
        float outViewRatio = vastXmlParser.getOutviewRatio();
        logger.debug_i("GNSVastVideoPlayerView", "vastXml inviewRatio=" + inViewRatio);
        logger.debug_i("GNSVastVideoPlayerView", "vastXml outViewRatio=" + outViewRatio);
        if (inViewCheck != null) {
            if (inViewRatio > 0.0f || inViewRatio < 0.0f) {
                // Example: an in-view ratio of 0.5 becomes 50 percent and is also kept for checks
                // created later.
                inViewRatioPercent = (int) (inViewRatio * 100.0f);
                inViewCheck.setInViewDisplayRatio(inViewRatio);
            } else {
                logger.debug_i("GNSVastVideoPlayerView", "vastXml inviewRatio is NaN");
            }
            if (outViewRatio > 0.0f || outViewRatio < 0.0f) {
                logger.debug_i("GNSVastVideoPlayerView", "vastXml (outViewRatio):" + outViewRatio);
                // The out-view ratio is turned into its complement: 0.25 becomes (100 - 25) / 100
                // = 0.75.
                inViewCheck.setOutViewDisplayRatio((100 - (int) (outViewRatio * 100.0f)) / 100.0f);
                return;
            }
            logger.debug_i("GNSVastVideoPlayerView", "vastXml outviewRatio is NaN");
            return;
        }
        logger.debug_e("GNSVastVideoPlayerView", "inOutViewProportionSet inViewCheck is NaN");
    }

    /**
     * Called by loadXml and loadUrl before a new request. It returns the status to BEFOREPLAY,
     * removes all views and clears the once-per-load tracking, setting and end-card flags.
     */
    private void resetState() {
        statusPlay = StatusPlay.BEFOREPLAY;
        clearViewTree(this);
        impressionSent = false;
        startSent = false;
        firstQuartileSent = false;
        midpointSent = false;
        thirdQuartileSent = false;
        completeSent = false;
        settingComplete = false;
        endCardShown = false;
    }

    /**
     * Runs once per load and only when a listener is set; without a listener adLoaded stays false
     * and show refuses. The media size is refreshed from the cached file before the listener hears
     * that the ad is ready.
     */
    private void onVideoSettingReady() {
        if (listener != null && !settingComplete) {
            logger.i("GNSVastVideoPlayerView", "Video load setting is complete.");
            this.adLoaded = true;
            this.settingComplete = true;
            updateMediaFileSize();
            listener.onVideoReceiveSetting();
        }
    }

    /**
     * The position is saved before pausing so resuming seeks back to it. Only PLAYING becomes
     * SUSPENDED, so a pause before the first prepare leaves BEFOREPLAY and resumeVideoPlayer later
     * does nothing.
     */
    private void pauseVideoPlayer() {
        logger.debug_i("GNSVastVideoPlayerView", "pauseVideoPlayer()");
        if (videoView != null && videoView.isPlaying()) {
            try {
                currentPositionMs = videoView.getCurrentPosition();
                logger.debug_i("GNSVastVideoPlayerView", "onPause call");
            } catch (IllegalStateException e) {
                logger.debug_e("GNSVastVideoPlayerView", "onPause IllegalStateException Error");
            }
        }
        if (statusPlay == StatusPlay.PLAYING) {
            setStatusPlay(StatusPlay.SUSPENDED);
        }
        logger.debug_i("GNSVastVideoPlayerView", "pause() statusPlay=" + statusPlay);
        if (videoView != null) {
            videoView.pause();
            logger.debug_i("GNSVastVideoPlayerView", "videoView getCurrentPosition: " + currentPositionMs);
        }
        // The thread sleeps 250 ms between polls, so waiting up to 100 ms may return while it is
        // still alive; it exits on its next check of statusPlay.
        if (playThread != null && playThread.isAlive()) {
            try {
                playThread.join(100L);
            } catch (InterruptedException e) {
                logger.debug_e("GNSVastVideoPlayerView", "onStop InterruptedException Error");
            }
        }
    }

    /**
     * Reached from the VideoView's prepared callback and from prepareRunnable. It sizes the
     * progress bar and duration label, applies the mute setting, refreshes the controls, and
     * starts playback unless the video has already finished.
     */
    private void onVideoPlayerPrepared() {
        logger.debug_i("GNSVastVideoPlayerView", "preparedVideoPlayer call");
        if (mediaPlayer == null) {
            logger.debug_e("GNSVastVideoPlayerView", "preparedVideoPlayer mediaPlayer not found");
            return;
        }
        // getDuration throws IllegalStateException when the player is not in a valid state;
        // prepareRunnable catches it and retries.
        int duration = mediaPlayer.getDuration();
        durationMsInt = duration;
        durationMs = duration;
        if (progressbarVisible && seekProgressBar != null) {
            seekProgressBar.setMax(duration);
        }
        loadingBar.setVisibility(View.GONE);
        applyMuteVolume();
        prepared = true;
        durationText.setText(formatTime(durationMsInt / 1000));
        updateMuteButton();
        updateReplayVisibility();
        updateCloseButton();
        // A FINISHED player only refreshes its controls, so an end card on screen is not replaced
        // by playback.
        if (statusPlay != StatusPlay.FINISHED) {
            setStatusPlay(StatusPlay.PLAYING);
            createTrackingThread();
            startVideoPlayback();
        }
    }

    /**
     * Called from the polling thread as well as the main thread; the time text update is posted to
     * the main thread in updateCurrentTimeText.
     */
    private void updateProgress() {
        if (progressbarVisible && seekProgressBar != null) {
            seekProgressBar.setProgress(currentPositionMs);
        }
        updateCurrentTimeText(formatTime(currentPositionMs / 1000));
    }

    private void updateCloseButton() {
        if (closeButtonVisible) {
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } else if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTimeLabelVisibility() {
        if (timeLabelVisible) {
            if (timeLabelLayout != null) {
                timeLabelLayout.setVisibility(View.VISIBLE);
            }
        } else if (timeLabelLayout != null) {
            timeLabelLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hidden when disabled or after playback finishes; otherwise the icon shows the current mute
     * state.
     */
    private void updateMuteButton() {
        if (!muteButtonVisible || statusPlay == StatusPlay.FINISHED) {
            if (muteButton != null) {
                muteButton.setVisibility(View.INVISIBLE);
            }
        } else if (muteButton != null) {
            muteButton.setVisibility(View.VISIBLE);
            if (muted) {
                muteButton.setImageBitmap(GNSVideoPlayerIcon.getMutedIcon());
            } else {
                muteButton.setImageBitmap(GNSVideoPlayerIcon.getUnmutedIcon());
            }
        }
    }

    private void updateProgressbar() {
        if (progressbarVisible) {
            if (seekProgressBar != null) {
                seekProgressBar.setVisibility(View.VISIBLE);
            }
        } else if (seekProgressBar != null) {
            seekProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The play, pause, replay, mute, close, time-label and end-card views are each wrapped in a
     * full-size RelativeLayout so their rules can pin them to a corner or centre of this
     * FrameLayout. addView throws IllegalStateException for a view that already has a parent,
     * which is caught and logged.
     */
    private void addPlayButton() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(playButton, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiPlayButton " + e.getMessage());
        }
    }

    private void addTimeLabel() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The time label sits at the bottom-left, raised 5 px above the edge.
            cparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cparams.setMargins(0, 0, 0, 5);
            parent.addView(timeLabelLayout, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiPlaytimeLabel " + e.getMessage());
        }
    }

    private void addProgressbar() {
        try {
            // A 5 px strip pinned to the bottom, across the full width.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 5);
            params.gravity = Gravity.BOTTOM;
            addView(seekProgressBar, params);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiProgressbar " + e.getMessage());
        }
    }

    private void addReplayButton() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(replayButton, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiReplayButton " + e.getMessage());
        }
    }

    private void addVideoView() {
        try {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(videoView, params);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiVideoView " + e.getMessage());
        }
    }

    /**
     * Attaches only controls that have no parent yet, so repeated in-view callbacks add nothing
     * twice. FrameLayout draws later children on top, so this order puts the video at the bottom,
     * the end cards over it and the overlays above them.
     */
    private void addControls() {
        if (videoView != null && videoView.getParent() == null) {
            addVideoView();
        }
        if (this.endCardImageView.getParent() == null) {
            addEndCardImageView();
        }
        if (this.endCardWebView.getParent() == null) {
            addEndCardWebView();
        }
        if (this.seekProgressBar.getParent() == null) {
            addProgressbar();
        }
        if (this.loadingBar.getParent() == null) {
            addLoadingBar();
        }
        if (this.playButton.getParent() == null) {
            addPlayButton();
        }
        if (this.pauseButton.getParent() == null) {
            addPauseButton();
        }
        if (this.muteButton.getParent() == null) {
            addMuteButton();
        }
        if (this.replayButton.getParent() == null) {
            addReplayButton();
        }
        if (this.closeButton.getParent() == null) {
            addCloseButton();
        }
        if (this.timeLabelLayout.getParent() == null) {
            addTimeLabel();
        }
    }

    /**
     * Starts a poller only while PLAYING and only if none is alive, so a second prepare does not
     * start a second thread.
     */
    private void createTrackingThread() {
        logger.debug_i("GNSVastVideoPlayerView", "createTrackThread call");
        if (statusPlay == StatusPlay.PLAYING && (this.playThread == null || !this.playThread.isAlive())) {
            logger.debug_i("GNSVastVideoPlayerView", "create video thread");
            progressOffsetTrackings = vastXmlParser.getTimeProgressTrackings();
            progressPercentTrackings = vastXmlParser.getPercentProgressTrackings();
            this.playThread = new Thread(new Runnable() {
                // Called about once a second from the polling loop. Example with a 60000 ms video:
                // at 15000 ms percentPlayed is 25.0, which sends firstQuartile; at 30000 ms
                // midpoint follows.
                private void trackPlaybackProgress() {
                    double percentPlayed = currentPositionMs / durationMs * 100.0d;
                    logger.debug_i("GNSVastVideoPlayerView", "percentPlayed=" + Double.toString(percentPlayed));
                    // start is sent on the first poll with a position above 0.
                    if (currentPositionMs > 0 && !startSent) {
                        List<String> urls = vastXmlParser.getTrackingUrls(2);
                        logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urls.size() + " start tracking requests. currentPositionMs=" + currentPositionMs);
                        if (urls.size() > 0) {
                            executeTracking("start", urls.toArray(new String[urls.size()]));
                        }
                        startSent = true;
                    }
                    if (progressOffsetTrackings != null && progressOffsetTrackings.size() > 0) {
                        for (GNSVastXmlParser.Tracking progressOffsetTracking : progressOffsetTrackings) {
                            // An offset tracking fires once the position has passed its offset
                            // (strictly greater), and is then marked finished.
                            if (progressOffsetTracking != null && !progressOffsetTracking.isFinished() && currentPositionMs > progressOffsetTracking.getTimeOffsetMillis()) {
                                logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + progressOffsetTrackings.size() + " progress msec tracking requests. offset=" + progressOffsetTracking.getTimeOffsetMillis() + " currentPositionMs=" + currentPositionMs);
                                executeTracking("progress", new String[]{progressOffsetTracking.getUrl()});
                                progressOffsetTracking.setFinished(true);
                            }
                        }
                    }
                    if (progressPercentTrackings != null && progressPercentTrackings.size() > 0) {
                        for (GNSVastXmlParser.Tracking progressPercentTracking : progressPercentTrackings) {
                            // Percent trackings use the same rule against percentPlayed, while the
                            // quartiles below fire at or above their threshold.
                            if (progressPercentTracking != null && !progressPercentTracking.isFinished() && percentPlayed > progressPercentTracking.getPercentOffset()) {
                                logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + progressPercentTrackings.size() + " progress percent tracking requests. offset=" + progressPercentTracking.getPercentOffset() + "% percentPlayed=" + percentPlayed);
                                executeTracking("progress", new String[]{progressPercentTracking.getUrl()});
                                progressPercentTracking.setFinished(true);
                            }
                        }
                    }
                    if (percentPlayed >= 25.0d && !firstQuartileSent) {
                        List<String> urls2 = vastXmlParser.getTrackingUrls(3);
                        firstQuartileSent = true;
                        logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urls2.size() + " event_firstQuartile tracking requests. percentPlayed=" + percentPlayed);
                        if (urls2.size() > 0) {
                            executeTracking("firstQuartile", urls2.toArray(new String[urls2.size()]));
                        }
                    }
                    if (percentPlayed >= 50.0d && !midpointSent) {
                        List<String> urls3 = vastXmlParser.getTrackingUrls(4);
                        midpointSent = true;
                        logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urls3.size() + " event_midpoint tracking requests. percentPlayed=" + percentPlayed);
                        if (urls3.size() > 0) {
                            executeTracking("midpoint", urls3.toArray(new String[urls3.size()]));
                        }
                    }
                    if (percentPlayed >= 75.0d && !thirdQuartileSent) {
                        List<String> urls4 = vastXmlParser.getTrackingUrls(5);
                        thirdQuartileSent = true;
                        logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urls4.size() + " event_thirdQuartile tracking requests. percentPlayed=" + percentPlayed);
                        if (urls4.size() > 0) {
                            executeTracking("thirdQuartile", urls4.toArray(new String[urls4.size()]));
                        }
                    }
                }

                @Override
                public synchronized void run() {
                    // Runs until statusPlay leaves PLAYING, reading the position, updating the
                    // progress display, firing tracking and starting the end card near the end.
                    while (statusPlay == StatusPlay.PLAYING) {
                        logger.debug_i("GNSVastVideoPlayerView", "run currentPositionMs=" + currentPositionMs);
                        // release sets the VideoView to null; the thread stops here instead of
                        // using it.
                        if (videoView == null) {
                            logger.debug_w("GNSVastVideoPlayerView", "videoView is null");
                            return;
                        }
                        if (videoView.isPlaying()) {
                            logger.debug_i("GNSVastVideoPlayerView", "run videoView.isPlaying() true");
                            // A stored position of 0 with a real position above 0 means the first
                            // frame has played, after a fresh start or a replay. The loading bar
                            // is hidden and the controls and listener are updated on the main
                            // thread.
                            if (currentPositionMs == 0 && videoView.getCurrentPosition() > 0) {
                                logger.debug_i("GNSVastVideoPlayerView", "run loadingbar.setVisibility(View.GONE)");
                                loadingBar.setVisibility(View.GONE);
                                handler.post(new Runnable() {
                                    public synchronized void run() {
                                        updateMuteButton();
                                        updateProgressbar();
                                        updateTimeLabelVisibility();
                                        updateReplayVisibility();
                                        if (listener != null) {
                                            logger.i("GNSVastVideoPlayerView", "Video playback started.");
                                            listener.onVideoStartPlaying();
                                        }
                                    }
                                });
                            }
                            currentPositionMs = videoView.getCurrentPosition();
                            logger.debug_i("GNSVastVideoPlayerView", "run currentPositionMs=" + currentPositionMs);
                            updateProgress();
                            logger.debug_i("GNSVastVideoPlayerView", "run currentPositionMs % 1000=" + currentPositionMs % 1000);
                            // Tracking runs only in the first 250 ms of each second: 7100 ms gives
                            // a remainder of 100 and is tracked, 7600 ms gives 600 and is skipped,
                            // so with 250 ms sleeps roughly one poll per second lands in the
                            // window.
                            if (currentPositionMs % 1000 < 250) {
                                trackPlaybackProgress();
                            }
                            // The end card starts loading in the last three seconds: with a 30000
                            // ms video, from past 27000 ms. The web page is posted to the main
                            // thread; the still image is fetched on its own thread.
                            if (currentPositionMs > durationMs - 3000.0d && !endCardShown) {
                                final String endCardUrl = vastXmlParser.getEndCardResourceUrl();
                                if (TextUtils.isEmpty(endCardUrl)) {
                                    downloadEndCardImage();
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadEndCardWebPage();
                                        }
                                    });
                                }
                                endCardShown = true;
                            }
                        } else {
                            logger.debug_i("GNSVastVideoPlayerView", "run videoView.isPlaying() false");
                        }
                        if (videoView == null) {
                            logger.debug_w("GNSVastVideoPlayerView", "videoView is null");
                            return;
                        }
                        logger.debug_i("GNSVastVideoPlayerView", "run videoView width = " + GNUtil.convertPxToDp(videoView.getWidth(), context) + "dp , height = " + GNUtil.convertPxToDp(videoView.getHeight(), context) + "dp");
                        try {
                            // The 250 ms sleep sets the polling rate and how quickly a status
                            // change ends the thread.
                            Thread.sleep(250);
                            logger.debug_i("GNSVastVideoPlayerView", "run thread alive statusPlay=" + statusPlay);
                        } catch (InterruptedException e) {
                            logger.debug_e("GNSVastVideoPlayerView", "run thread error");
                        }
                    }
                    logger.debug_i("GNSVastVideoPlayerView", "run video thread exit");
                }
            }, "PrivoniaThread");
            this.playThread.start();
            logger.debug_i("GNSVastVideoPlayerView", "video thread Start");
        }
    }

    /**
     * Stays invisible until the completion handler shows it.
     */
    private void createEndCardImageView() {
        this.endCardImageView = new ImageView(context);
        this.endCardImageView.setVisibility(View.INVISIBLE);
        this.logger.debug_i("GNSVastVideoPlayerView", "createUiBgImageView endCardUrl=" + this.vastXmlParser.getEndCardUrl());
    }

    private void createEndCardWebView() {
        endCardWebView = new WebView(context);
        endCardWebView.setVisibility(View.INVISIBLE);
        logger.debug_i("GNSVastVideoPlayerView", "createUiBgWebView endCardResourceUrl=" + vastXmlParser.getEndCardUrl());
    }

    /**
     * Starts GONE; updateCloseButton shows it when enabled. A click pauses, leaves PLAYING so the
     * poller ends, waits briefly for it, stops the in-view check so the ad does not restart, and
     * then tells the listener.
     */
    private void createCloseButton() {
        closeButton = new ImageButton(context);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageBitmap(GNSVideoPlayerIcon.getCloseIcon());
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoView.pause();
                setStatusPlay(StatusPlay.SUSPENDED);
                if (playThread != null && playThread.isAlive()) {
                    try {
                        playThread.join(100);
                    } catch (InterruptedException e) {
                        logger.debug_e("GNSVastVideoPlayerView", "onClick CloseButton InterruptedException Error");
                    }
                }
                stopInViewCheck();
                listener.onVideoPlayClose();
            }
        });
    }

    /**
     * A centred spinner, hidden until show or resume needs it.
     */
    private void createLoadingBar() {
        logger.debug_i("GNSVastVideoPlayerView", "createUiLoadingBar");
        loadingBar = new ProgressBar(context);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * A tap flips the mute flag, applies the volume and swaps the icon; the grey MULTIPLY filter
     * tints the icon. addMuteButton sizes it to 50 dp square.
     */
    private void createMuteButton() {
        muteButton = new ImageButton(context);
        muteButton.setBackgroundColor(Color.TRANSPARENT);
        muteButton.setVisibility(View.INVISIBLE);
        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                muted = !muted;
                applyMuteVolume();
                updateMuteButton();
            }
        });
        muteButton.setColorFilter(Color.parseColor("#ABABAB"), PorterDuff.Mode.MULTIPLY);
        muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * A click records PAUSE and stops the in-view check; the VideoView itself is not paused here.
     */
    private void createPauseButton() {
        pauseButton = new Button(context);
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setText("||");
        pauseButton.setTextColor(Color.WHITE);
        pauseButton.setVisibility(View.INVISIBLE);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonState = StatusPlayButton.PAUSE;
                stopInViewCheck();
            }
        });
    }

    /**
     * A click records PLAY and restarts the in-view check, which resumes playback once the view is
     * on screen.
     */
    private void createPlayButton() {
        playButton = new Button(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setText(">");
        playButton.setTextColor(Color.WHITE);
        playButton.setVisibility(View.INVISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonState = StatusPlayButton.PLAY;
                startInViewCheck();
            }
        });
    }

    /**
     * Current time, slash and duration in a row on a half-transparent dark strip; the values start
     * at 0:00 until prepare sets the duration.
     */
    private void createTimeLabel() {
        timeLabelLayout = new LinearLayout(context);
        timeLabelLayout.setBackgroundColor(Color.argb(128, 16, 16, 16));
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.setMargins(5, 2, 5, 2);
        currentTimeText = new TextView(context);
        currentTimeText.setTextColor(Color.WHITE);
        currentTimeText.setText("0:00");
        timeLabelLayout.addView(currentTimeText, textViewLayoutParams);
        TextView slashText = new TextView(context);
        slashText.setTextColor(Color.WHITE);
        slashText.setText("/");
        timeLabelLayout.addView(slashText, textViewLayoutParams);
        durationText = new TextView(context);
        durationText.setTextColor(Color.WHITE);
        durationText.setText("0:00");
        timeLabelLayout.addView(durationText, textViewLayoutParams);
        timeLabelLayout.setVisibility(View.INVISIBLE);
        updateCurrentTimeText(formatTime(currentPositionMs / 1000));
        durationText.setText(formatTime(durationMsInt / 1000));
    }

    /**
     * A determinate horizontal bar whose maximum is set to the duration in ms on prepare, so
     * progress is the position in ms.
     */
    private void createProgressbar() {
        seekProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        seekProgressBar.setIndeterminate(false);
        seekProgressBar.setMinimumHeight(1);
        seekProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clicks are ignored until playback has finished.
     */
    private void createReplayButton() {
        replayButton = new ImageButton(context);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setImageBitmap(GNSVideoPlayerIcon.getReplayIcon());
        replayButton.setVisibility(View.INVISIBLE);
        replayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logger.debug_i("GNSVastVideoPlayerView", "replay statusPlay=" + String.valueOf(statusPlay));
                if (statusPlay == StatusPlay.FINISHED) {
                    replay();
                }
            }
        });
    }

    /**
     * VAST動画の再生中判定
     *
     * @return 再生中の場合{@code true}、それ以外は{@code false}
     */
    public boolean isPlayingInView() {
        // Reports the in-view state, not whether the VideoView is actually playing.
        return statusPlayInView == StatusPlayInView.PLAY;
    }

    /**
     * VAST XMLのロード完了チェック
     *
     * @return VAST XMLがロード済みならtrue、それ以外はfalse
     */
    public boolean isAdReady() {
        // True only between a finished load and the next show, since prepareAndShow clears
        // adLoaded.
        return vastXmlParser != null && adLoaded;
    }

    /**
     * 一時停止の実行
     */
    public void pause() {
        logger.debug_i("GNSVastVideoPlayerView", "pause call");
        // The in-view check is stopped first so a visibility callback cannot restart playback
        // right after the pause.
        stopInViewCheck();
        pauseVideoPlayer();
        logger.debug_i("GNSVastVideoPlayerView", "Suspending video activity.");
    }

    /**
     * CTRタップ時の処理
     */
    public void handleClickThrough() {
        // Taps before the first prepare are ignored. The click-through URL gets its timestamp,
        // playhead and in-view ratio macros filled in, opens in an ACTION_VIEW intent, and the
        // click trackings are sent even when no activity is set.
        if (prepared) {
            String clickThroughUrl = vastXmlParser.getClickThroughUrl();
            if (GNSVastMacro.hasTimestamp(clickThroughUrl)) {
                clickThroughUrl = GNSVastMacro.replaceTimestamp(clickThroughUrl);
            }
            if (GNSVastMacro.hasContentPlayhead(clickThroughUrl)) {
                clickThroughUrl = GNSVastMacro.replaceContentPlayhead(clickThroughUrl, currentPositionMs);
            }
            if (GNSVastMacro.hasInviewRatio(clickThroughUrl)) {
                if (inViewCheck != null) {
                    clickThroughUrl = GNSVastMacro.replaceInviewRatio(clickThroughUrl, inViewCheck.getViewAbleRatio());
                } else {
                    logger.debug_w("GNSVastVideoPlayerView", "onTouch inViewCheck IS NULL");
                    // With no running check, a temporary one measures the visible ratio once and
                    // its timer is stopped right away.
                    GNSInViewCheck checker = new GNSInViewCheck(context, this, logger, inViewRatioPercent, 1.0f, true);
                    clickThroughUrl = GNSVastMacro.replaceInviewRatio(clickThroughUrl, checker.refreshViewAbleRatio());
                    checker.stopTimer();
                }
            }
            Uri uri = Uri.parse(clickThroughUrl);
            logger.debug_i("GNSVastVideoPlayerView", "vast clickThroughUrl=" + clickThroughUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                logger.e("GNSVastVideoPlayerView", "There is no activity. Please set activity");
            }
            List<String> urlsCTR = vastXmlParser.getClickTrackingUrls();
            logger.debug_i("GNSVastVideoPlayerView", "tracking-event " + urlsCTR.size() + " ClickTracking requests");
            if (urlsCTR.size() > 0) {
                executeTracking("ClickTracking", urlsCTR.toArray(new String[urlsCTR.size()]));
            }
        }
    }

    /**
     * キャッシュ削除を実行する
     */
    @Deprecated
    public void clearCache() {
        // Clears the whole shared cache, so the next load downloads its media again.
        GNSCacheService.clearCache();
    }

    public void create() {
        logger.debug_i("GNSVastVideoPlayerView", "create call");
    }

    private void addMuteButton() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(GNUtil.convertDpToPx(50, getContext()), GNUtil.convertDpToPx(50, getContext()));
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(muteButton, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiMuteButton " + e.getMessage());
        }
    }

    private void addPauseButton() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(pauseButton, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiPauseButton " + e.getMessage());
        }
    }

    private void addCloseButton() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            parent.addView(closeButton, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiCloseButton " + e.getMessage());
        }
    }

    /**
     * An empty TextView pinned bottom-right, added directly by createUiViews rather than through
     * addControls.
     */
    private void addDummyText() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(new TextView(context), cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiDummyText " + e.getMessage());
        }
    }

    private void addLoadingBar() {
        try {
            logger.debug_i("GNSVastVideoPlayerView", "addUiLoadingBar");
            // Wraps its content and sits at the centre of the video.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(loadingBar, params);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiLoadingBar " + e.getMessage());
        }
    }

    private void addEndCardWebView() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            cparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cparams.addRule(RelativeLayout.CENTER_VERTICAL);
            parent.addView(endCardWebView, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiBgWeb " + e.getMessage());
        }
    }

    /**
     * A failed tracking request is only logged here, so it neither pings the error URLs nor
     * reaches the listener. Other failures ping the VAST error URLs with the error code filled in,
     * when a parser exists, and then reach the listener.
     */
    private void notifyFailure(GNSException e) {
        logger.debug_e("GNSVastVideoPlayerView", "onVideoFailWithError Err:" + e.getCode() + " " + e.getMessage());
        if (e.getCode() == GNSException.ERR_VAST_TRACKING_REQUEST) {
            return;
        }
        if (this.vastXmlParser != null) {
            List<String> errorUrls = this.vastXmlParser.getErrorUrls();
            logger.debug_e("GNSVastVideoPlayerView", "onVideoFailWithError tracking-event " + errorUrls.size() + " error tracking requests. gnsErrorCode=" + e.getCode());
            if (errorUrls.size() > 0) {
                executeErrorTracking(e.getCode(), errorUrls.toArray(new String[errorUrls.size()]));
            }
        } else {
            logger.debug_e("GNSVastVideoPlayerView", "onVideoFailWithError tracking-event vastXml is null");
        }
        if (listener != null) {
            listener.onVideoFailWithError(e);
        }
    }

    /**
     * vastXmlの読み込み
     *
     * @param xml 読み込むXML
     */
    public void loadXml(String xml) {
        try {
            // Refused without a network or while a video is playing or suspended; a null XML
            // string is reported as invalid XML. The per-load state is reset before the request,
            // and the result arrives in vastRequestListener.
            if (!GNUtil.isNetworkConnected(context)) {
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);
            }
            if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
                throw new GNSException(GNSException.ERR_AD_SHOW_PLAYING);
            } else if (xml != null) {
                logger.debug_i("GNSVastVideoPlayerView", "loadXml xml=" + xml);
                resetState();
                vastRequest = new GNSVastRequest(context);
                vastRequest.setListener(vastRequestListener);
                vastRequest.execXml(xml);
            } else {
                logger.debug_e("GNSVastVideoPlayerView", "loadXml vastXml is null");
                throw new GNSException(GNSException.ERR_VAST_INVALID_XML);
            }
        } catch (GNSException e) {
            logger.debug_e("GNSVastVideoPlayerView", "loadXml exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
        }
    }

    /**
     * Posted to the main thread because the polling thread calls it through updateProgress.
     */
    private void updateCurrentTimeText(final String text) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentTimeText.setText(text);
                }
            });
        }
    }

    /**
     * vastUrlの読み込み
     *
     * @param url 読み込み先のURL
     */
    public void loadUrl(String url) {
        // Same rules as loadXml, except that the VAST data is fetched from the given URL.
        try {
            if (!GNUtil.isNetworkConnected(context)) {
                throw new GNSException(GNSException.ERR_NETWORK_ERROR);
            }
            if (statusPlay == StatusPlay.PLAYING || statusPlay == StatusPlay.SUSPENDED) {
                throw new GNSException(GNSException.ERR_AD_SHOW_PLAYING);
            } else if (url != null) {
                logger.debug_i("GNSVastVideoPlayerView", "loadUrl url=" + url);
                resetState();
                vastRequest = new GNSVastRequest(context);
                vastRequest.setListener(vastRequestListener);
                vastRequest.execUrl(url);
            } else {
                logger.debug_e("GNSVastVideoPlayerView", "loadUrl vastUrl is null");
                throw new GNSException(GNSException.ERR_VAST_INVALID_XML);
            }
        } catch (GNSException e) {
            logger.debug_e("GNSVastVideoPlayerView", "loadUrl exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
        }
    }

    private void addEndCardImageView() {
        try {
            RelativeLayout parent = new RelativeLayout(context);
            parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            cparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cparams.addRule(RelativeLayout.CENTER_VERTICAL);
            parent.addView(endCardImageView, cparams);
            addView(parent);
        } catch (IllegalStateException e) {
            logger.debug_e("GNSVastVideoPlayerView", "IllegalStateException addUiBgImage " + e.getMessage());
        }
    }

    private void setStatusPlay(StatusPlay status) {
        // Writes and logs only real changes, so repeated calls with the same status leave no log
        // line.
        if (status != statusPlay) {
            logger.debug_i("GNSVastVideoPlayerView", "change StatusPlay:" + statusPlay + " => " + status);
            statusPlay = status;
        }
    }

    /**
     * Example: 75 seconds gives 1:15 and 5 seconds gives 0:05; minutes are not capped at 59.
     */
    private String formatTime(int seconds) {
        int minutes = seconds / 60;
        return String.format("%d:%02d", minutes, seconds - (minutes * 60));
    }

    private GNSTrackingRequestListener trackingRequestListener = new GNSTrackingRequestListener() {
        @Override
        public void onLoadFailed(GNSException e) {
            logger.debug_e("GNSVastVideoPlayerView", "tracking loadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
        }

        @Override
        public void onLoadSuccess() {
            logger.debug_i("GNSVastVideoPlayerView", "tracking loadSucess");
        }
    };
    /**
     * Both a finished download and onNotPreload post onVideoSettingReady to the main thread; when
     * the file is then not cached, setVideoSource streams from the URL.
     */
    private GNSMediaDownloaderListener mediaDownloaderListener = new GNSMediaDownloaderListener() {
        @Override
        public void onDownloadSuccess() {
            logger.debug_i("GNSVastVideoPlayerView", "media downloadSuccess");
            handler.post(new Runnable() {
                public void run() {
                    logger.debug_i("GNSVastVideoPlayerView", "Video load setting is complete. VastXml Mediafile downloadSuccess");
                    onVideoSettingReady();
                }
            });
        }

        // A failed media download is reported through notifyFailure, so the ad never becomes
        // ready.
        @Override
        public void onDownloadFailed(GNSException e) {
            logger.debug_e("GNSVastVideoPlayerView", "media downloadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
        }

        @Override
        public void onNotPreload() {
            logger.debug_i("GNSVastVideoPlayerView", "media notPreload");
            handler.post(new Runnable() {
                public void run() {
                    logger.debug_i("GNSVastVideoPlayerView", "Video load setting is complete. VastXml Mediafile notPreload");
                    onVideoSettingReady();
                }
            });
        }
    };
    private GNSImageRequestTaskListener imageRequestListener = new GNSImageRequestTaskListener() {
        @Override
        public void onDownloadFailed(GNSException e) {
            logger.debug_e("GNSVastVideoPlayerView", "image downloadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
        }

        @Override
        public void onDownloadSuccess() {
            logger.debug_i("GNSVastVideoPlayerView", "image downloadSuccess");
        }
    };
    private GNSVastRequestListener vastRequestListener = new GNSVastRequestListener() {
        // Takes the parser from the request, records the VAST media size, and refuses a media URL
        // that an earlier playback error recorded. Otherwise it caches the media file and applies
        // the in-view ratios.
        @Override
        public void onLoadSuccess() {
            logger.debug_i("GNSVastVideoPlayerView", "loadSucess");
            if (vastRequest == null) {
                logger.debug_e("GNSVastVideoPlayerView", "loadSuccess mVastRequest == null");
                return;
            }
            vastXmlParser = vastRequest.xmlParser;
            if (vastXmlParser == null) {
                logger.debug_e("GNSVastVideoPlayerView", "loadSuccess vastXml == null");
                return;
            }
            mediaFileWidth = vastXmlParser.getMediaFileWidth();
            mediaFileHeight = vastXmlParser.getMediaFileHeight();
            logger.debug_i("GNSVastVideoPlayerView", "vast width=" + mediaFileWidth);
            logger.debug_i("GNSVastVideoPlayerView", "vast height=" + mediaFileHeight);
            // The refusal goes straight to the listener, not through notifyFailure, so no error
            // URLs are pinged for it.
            if (isUrlRegistered(vastXmlParser.getMediaFileUrl())) {
                if (listener != null) {
                    listener.onVideoFailWithError(new GNSException("Media URL error", GNSException.ERR_MEDIA_URL_BLACKLISTED));
                    logger.debug_e("GNSVastVideoPlayerView", "Media URL error: 21012");
                }
                return;
            }
            downloadMediaFile();
            applyInOutViewRatios();
        }

        @Override
        public void onLoadFailed(GNSException e) {
            // The parser is kept even on failure so notifyFailure can ping whatever error URLs it
            // holds.
            vastXmlParser = vastRequest.xmlParser;
            logger.debug_e("GNSVastVideoPlayerView", "loadFailed exception occurred. Err:" + e.getCode() + " " + e.getMessage());
            notifyFailure(e);
        }
    };
    // Retries preparing the player while it is not yet in a valid state
    private Runnable prepareRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                onVideoPlayerPrepared();
                // A success resets the count so later retries start again from zero.
                prepareRetryCount = 0;
            } catch (IllegalStateException e) {
                prepareRetryCount++;
                logger.debug_i("GNSVastVideoPlayerView", "runPreparedVideoPlayerErrorCount = " + prepareRetryCount + "/" + 30);
                // Up to 30 reposts at 100 ms, roughly three seconds, before it gives up and only
                // logs.
                if (prepareRetryCount <= 30) {
                    handler.postDelayed(this, 100);
                } else {
                    logger.debug_e("GNSVastVideoPlayerView", "run PreparedVideoPlayer error");
                    logger.debug_e("GNSVastVideoPlayerView", e.getMessage());
                }
            }
        }
    };
    private GNSInViewCheckListener inViewListener = new GNSInViewCheckListener() {
        // Coming into view attaches any controls that are not attached yet and resumes playback
        // only after playback has begun. Before show() has built the controls, coming into view is
        // refused, so it is offered again once they exist. Going out of view pauses without
        // changing statusPlay, so the tracking thread keeps polling.
        @Override
        public Boolean onChangeInView(Boolean b) {
            logger.debug_i("GNSVastVideoPlayerView", "onChangeInView isInView=" + b);
            if (b) {
                if (videoView != null) {
                    addControls();
                    logger.debug_i("GNSVastVideoPlayerView", "statusPlayInView=" + String.valueOf(statusPlayInView));
                    if (statusPlayInView == StatusPlayInView.PAUSE) {
                        statusPlayInView = StatusPlayInView.PLAY;
                    }
                    // Playback is resumed here only once it has begun (PLAYING or SUSPENDED);
                    // before that, the prepared callback starts it.
                    if (!(statusPlay == StatusPlay.BEFOREPLAY || statusPlay == StatusPlay.FINISHED)) {
                        startVideoPlayback();
                    }
                } else {
                    logger.debug_w("GNSVastVideoPlayerView", "onChangeInView videoView null isInView=true");
                    return Boolean.FALSE;
                }
            } else if (videoView != null) {
                videoView.pause();
                statusPlayInView = StatusPlayInView.PAUSE;
            } else {
                logger.debug_w("GNSVastVideoPlayerView", "onChangeInView videoView null isInView=false");
            }
            return Boolean.TRUE;
        }

        @Override
        public void onInViewImp() {
            logger.debug_i("GNSVastVideoPlayerView", "onInViewImp");
        }
    };


    /**
     * Fills the timestamp, playhead and in-view ratio macros in place in the given array, then
     * sends all URLs on a new thread under the event name. The playhead uses the position at the
     * moment of the call, and failures come back through trackingRequestListener.
     */
    private void executeTracking(String event, String... url) {
        GNSTrackingRequest preTracker = new GNSTrackingRequest(context);
        preTracker.setHandler(handler);
        preTracker.setEventName(event);
        preTracker.setListener(trackingRequestListener);
        for (int i = 0; i < url.length; i++) {
            if (GNSVastMacro.hasTimestamp(url[i])) {
                url[i] = GNSVastMacro.replaceTimestamp(url[i]);
            }
            if (GNSVastMacro.hasContentPlayhead(url[i])) {
                url[i] = GNSVastMacro.replaceContentPlayhead(url[i], currentPositionMs);
            }
            if (GNSVastMacro.hasInviewRatio(url[i])) {
                if (inViewCheck != null) {
                    url[i] = GNSVastMacro.replaceInviewRatio(url[i], inViewCheck.getViewAbleRatio());
                } else {
                    logger.debug_w("GNSVastVideoPlayerView", "trackingRequestExecute [" + event + "] inViewCheck IS NULL");
                    GNSInViewCheck checker = new GNSInViewCheck(context, this, logger, inViewRatioPercent, 1.0f, true);
                    url[i] = GNSVastMacro.replaceInviewRatio(url[i], checker.refreshViewAbleRatio());
                    checker.stopTimer();
                }
            }
            logger.debug_i("GNSVastVideoPlayerView", "trackingRequestExecute [" + event + "] url=" + url[i]);
        }
        ArrayList<String> arrayList = new ArrayList<>();
        for (String trackingUrl : url) {
            arrayList.add(trackingUrl);
        }
        preTracker.setUrls(arrayList);
        new Thread(preTracker).start();
    }

    /**
     * Fills the error-code macro first, then hands the URLs to executeTracking for the remaining
     * macros under the event name error.
     */
    private void executeErrorTracking(int errorCode, String... url) {
        for (int i = 0; i < url.length; i++) {
            if (GNSVastMacro.hasErrorCode(url[i])) {
                url[i] = GNSVastMacro.replaceErrorCode(url[i], errorCode);
            }
            logger.debug_i("GNSVastVideoPlayerView", "trackingRequestExecuteWithErrorCode url=" + url[i]);
        }
        executeTracking("error", url);
    }

    /**
     * Recurses into child groups before emptying each one. A child that is not a ViewGroup fails
     * the cast, and that exception is swallowed, so only groups are recursed into.
     */
    private void clearViewTree(ViewGroup parent) {
        logger.debug("GNSVastVideoPlayerView", "removeAllView:" + parent.toString());
        for (int i = 0; i < parent.getChildCount(); i++) {
            try {
                clearViewTree((ViewGroup) parent.getChildAt(i));
            } catch (Exception e) {
            }
        }
        try {
            parent.removeAllViews();
        } catch (IllegalStateException e) {
            logger.debug_w("GNSVastVideoPlayerView", "removeAllView " + e.getMessage());
        }
    }

    /**
     * URLの登録状態を確認
     *
     * @param url 確認するURL
     * @return 登録状態を返す
     */
    private boolean isUrlRegistered(String url) {
        // Exact string match against the media URLs saved by the error handler; a missing set or
        // an empty URL counts as not registered.
        Set<String> aUrls = GNSPrefUtil.getErrorMediaUrls(getContext());
        if (aUrls == null || TextUtils.isEmpty(url)) {
            return false;
        }
        for (String aUrl : aUrls) {
            if (url.equals(aUrl)) {
                return true;
            }
        }
        return false;
    }
}
