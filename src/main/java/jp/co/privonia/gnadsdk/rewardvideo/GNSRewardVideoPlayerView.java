/*
 * Extends the native video player to lay out a reward video screen: a close button, an optout
 * image button, an info row with an icon and a title, the video, a call-to-action button, and a
 * hidden confirm-close overlay. initVideoPlayer creates these views and stores them in fields.
 * load keeps the ad, and loadExec, after the superclass has loaded the content, arranges the views
 * for reward ads according to the ad's video ratio and starts background image downloads. Closing
 * while the video plays shows the overlay and pauses playback; otherwise notifyVideoClosed reports
 * the close to the listener.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;
import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVideoPlayerIcon;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;
import jp.co.privonia.sdk.ads.nativead.GNSNativeVideoPlayerView;

/**
 * Video player view for reward video ads, with icon, title, call to action,
 * close and optout buttons and a confirm close dialog.
 */
public class GNSRewardVideoPlayerView extends GNSNativeVideoPlayerView implements View.OnClickListener {
    /**
     * The root container of the video player.
     */
    private RelativeLayout  rootLayout;
    /**
     * The close button image view.
     */
    private ImageButton closeButton;
    /**
     * The optout button image view.
     */
    private ImageButton optoutButton;
    /**
     * The icon view of the video player.
     */
    private ImageView iconView;
    /**
     * The text view of the video player.
     */
    private TextView titleView;
    /**
     * The call to action of the video player.
     */
    private Button ctaButton;
    /**
     * The video container.
     */
    private RelativeLayout videoContainer;
    /**
     * The ad info of the video.
     */
    private RelativeLayout infoLayout;

    /**
     * The currently loaded nativeAd.
     */
    private GNNativeAd nativeAd;

    /**
     * Smaller of the display's width and height in pixels, set in initVideoPlayer. It is used to
     * size the call-to-action button and the video height.
     */
    private double screenSize;

    /**
     * Built and added to rootLayout in initVideoPlayer, and kept GONE until showAlertDialog.
     */
    private GNSRewardAlertDialogView alertDialog;

    /**
     * An ad videoRatio exactly equal to this value picks the first layout branch; every other
     * ratio picks the second. The sizes below are in dp, and the text sizes in sp.
     */
    private static double rewardRatio = 0.56;
    private static int    buttonHeight = 40;
    private static int    ctaTextSize = 16;
    private static int    titleTextSize = 18;
    private static int    iconSize = 80;
    private static int    closeButtonSize = 35;
    private static int optoutButtonSize = 14;

    /**
     * Constructor of GNSRewardVideoPlayerView
     *
     * @param context context.
     */
    public GNSRewardVideoPlayerView(Context context) {
        // Passes null as the second superclass argument.
        super(context, null);
    }

    /**
     * Needs nativeAd set and the views from initVideoPlayer to exist. Double.compare checks exact
     * equality, so a ratio of 0.5625 takes the else branch even though it is close to 0.56.
     */
    private void setUpRewardVideoLayout(double ratio) {
        if(Double.compare(ratio, rewardRatio) == 0) {
            RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(
                    GNUtil.convertDpToPx(iconSize, getContext()),
                    GNUtil.convertDpToPx(iconSize, getContext())
            );
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsIcon.addRule(RelativeLayout.BELOW, closeButton.getId());
            paramsIcon.setMargins(GNUtil.convertDpToPx(5, getContext()), 5, GNUtil.convertDpToPx(5, getContext()), 0);
            iconView.setLayoutParams(paramsIcon);
            iconView.setVisibility(GNUtil.isNullOrEmpty(nativeAd.icon_url) ? View.GONE : View.VISIBLE);

            RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Both the left/right and the start/end rules are set, so the title sits between the
            // icon and the call-to-action button in either layout direction.
            paramsTitle.addRule(RelativeLayout.CENTER_VERTICAL, iconView.getId());
            paramsTitle.addRule(RelativeLayout.START_OF, ctaButton.getId());
            paramsTitle.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            paramsTitle.addRule(RelativeLayout.LEFT_OF, ctaButton.getId());
            paramsTitle.addRule(RelativeLayout.END_OF, iconView.getId());
            paramsTitle.setMargins(0, 0, GNUtil.convertDpToPx(5, getContext()), 0);
            titleView.setLayoutParams(paramsTitle);

            RelativeLayout.LayoutParams paramsInfo = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // In this branch the video stays a direct child of rootLayout, pinned to the bottom
            // and below the info row. videoContainer is not used.
            paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsInfo.addRule(RelativeLayout.BELOW, infoLayout.getId());
            videoView.setLayoutParams(paramsInfo);

            // The button must be detached from rootLayout first, because a view can have only one
            // parent and addView throws IllegalStateException otherwise. This moves it into the
            // info row beside the title.
            rootLayout.removeView(ctaButton);
            infoLayout.addView(ctaButton);

            // Example: a screenSize of 1080 gives a 360 px button. With no icon and no title it
            // spans the full screenSize and gets a 10dp left margin instead of 0.
            double ctaButtonWidth = screenSize / 3;
            if(GNUtil.isNullOrEmpty(nativeAd.icon_url) && GNUtil.isNullOrEmpty(nativeAd.title)) {
                ctaButtonWidth = screenSize;
            }
            RelativeLayout.LayoutParams paramsCTA =
                    new RelativeLayout.LayoutParams((int) ctaButtonWidth, GNUtil.convertDpToPx(buttonHeight, getContext()));
            paramsCTA.addRule(RelativeLayout.ALIGN_PARENT_END);
            paramsCTA.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsCTA.addRule(RelativeLayout.CENTER_VERTICAL, iconView.getId());
            paramsCTA.setMargins(GNUtil.convertDpToPx((GNUtil.isNullOrEmpty(nativeAd.icon_url) && GNUtil.isNullOrEmpty(nativeAd.title)) ? 10 : 0, getContext()), 0, GNUtil.convertDpToPx(10, getContext()), 0);
            ctaButton.setMaxLines(1);
            ctaButton.setLayoutParams(paramsCTA);
        } else {
            RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(
                    GNUtil.convertDpToPx(iconSize, getContext()),
                    GNUtil.convertDpToPx(iconSize, getContext())
            );
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsIcon.setMargins(GNUtil.convertDpToPx(5, getContext()), 5, GNUtil.convertDpToPx(5, getContext()), 0);
            iconView.setLayoutParams(paramsIcon);
            iconView.setVisibility(GNUtil.isNullOrEmpty(nativeAd.icon_url) ? View.GONE : View.VISIBLE);

            RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            paramsTitle.addRule(RelativeLayout.CENTER_VERTICAL, iconView.getId());
            paramsTitle.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            paramsTitle.addRule(RelativeLayout.END_OF, iconView.getId());
            paramsTitle.setMargins(0, GNUtil.convertDpToPx(5, getContext()), GNUtil.convertDpToPx(5, getContext()), 0);
            titleView.setLayoutParams(paramsTitle);

            // The video moves into videoContainer, which fills the space between the info row and
            // the call-to-action button, and is centred there.
            rootLayout.addView(videoContainer);

            RelativeLayout.LayoutParams paramsInfo = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            paramsInfo.addRule(RelativeLayout.BELOW, infoLayout.getId());
            paramsInfo.addRule(RelativeLayout.ABOVE, ctaButton.getId());
            videoContainer.setLayoutParams(paramsInfo);


            rootLayout.removeView(videoView);
            videoContainer.addView(videoView);

            // The height is the width divided by the ratio. Example: 1080 / 1.778 gives 607 px. A
            // ratio of 0 gives Infinity, which the int cast turns into Integer.MAX_VALUE.
            RelativeLayout.LayoutParams paramsVideoContainer = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (screenSize/nativeAd.videoRatio)
            );
            paramsVideoContainer.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(paramsVideoContainer);

            RelativeLayout.LayoutParams paramsCTA = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    GNUtil.convertDpToPx(buttonHeight, getContext())
            );
            // The call-to-action button spans the full width along the bottom, with 5dp side
            // margins and 10dp top and bottom margins.
            paramsCTA.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsCTA.setMargins(GNUtil.convertDpToPx(5, getContext()), GNUtil.convertDpToPx(10, getContext()), GNUtil.convertDpToPx(5, getContext()), GNUtil.convertDpToPx(10, getContext()));
            ctaButton.setLayoutParams(paramsCTA);
        }

        // Title and call-to-action text are applied in both branches.
        titleView.setText(nativeAd.title);
        ctaButton.setText(nativeAd.cta);

        // Bitmaps are decoded off the UI thread and posted back through this main-looper handler,
        // because views may only be changed on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTaskLoadImage task = new AsyncTaskLoadImage(
                mainHandler,
                iconView
        ).setUrl(nativeAd.icon_url);
        // Started even when icon_url is null or empty. The URL constructor then throws
        // MalformedURLException, an IOException, which is logged, and a null bitmap is posted.
        // iconView is already GONE in that case.
        new Thread(task).start();

        // The optout image is only fetched when a URL is present; otherwise optoutButton keeps no
        // image.
        if(!TextUtils.isEmpty(nativeAd.optout_image_url)) {
            AsyncTaskLoadImage taskOptout = new AsyncTaskLoadImage(
                    mainHandler,
                    optoutButton
            ).setUrl(nativeAd.optout_image_url);
            new Thread(taskOptout).start();
        }
    }

    /**
     * Return GNNativeAd model.
     */
    public GNNativeAd getGNNativeAd() {
        return nativeAd;
    }

    /**
     * @return the play status of the video.
     */
    public GNSVastVideoPlayerView.StatusPlay getPlayStatus() {
        // Delegates to the inner player. GNSRewardVideoActivity uses it to skip resuming a
        // finished video.
        return this.videoView.getPlayStatus();
    }

    /**
     * Stores the native ad and loads it.
     *
     * @param nativeAd Contains ad informations
     */
    @Override
    public synchronized GNSNativeVideoPlayerView load(GNNativeAd nativeAd) {
        // Stored before the superclass call, so nativeAd is available whenever loadExec and
        // setUpRewardVideoLayout read it.
        this.nativeAd = nativeAd;
        return super.load(nativeAd);
    }

    /**
     * Registered only on ctaButton. It opens the click-through through the inner player, then
     * records click tracking if an ad is loaded.
     */
    public void onClick(View v) {
        if(videoView != null){
            videoView.handleClickThrough();
            if (getGNNativeAd() != null) {
                getGNNativeAd().onTrackingClick();
            }
        }
    }

    @Override
    protected GNSNativeVideoPlayerView initVideoPlayer(Context context) {
        // screenSize must be set here, before setUpRewardVideoLayout sizes views from it.
        screenSize = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        logger = GNAdLogger.getInstance();
        logger.setManifestMetaData(context);

        rootLayout = new RelativeLayout(context);
        rootLayout.setId(View.generateViewId());
        addView(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        closeButton = new ImageButton(context);
        closeButton.setId(View.generateViewId());
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton.setImageBitmap(GNSVideoPlayerIcon.getCloseIcon());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the video plays, the confirm overlay is shown, which also pauses playback;
                // otherwise the close is reported at once.
                if(videoView.isPlayingInView()){
                    showAlertDialog();
                } else {
                    notifyVideoClosed();
                }
            }
        });
        RelativeLayout.LayoutParams closeParams =
                new RelativeLayout.LayoutParams(
                        GNUtil.convertDpToPx(closeButtonSize, getContext()),
                        GNUtil.convertDpToPx(closeButtonSize, getContext())
                );
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.setMargins(0, GNUtil.convertDpToPx(5, getContext()), GNUtil.convertDpToPx(10, getContext()), GNUtil.convertDpToPx(5, getContext()));
        rootLayout.addView(closeButton, closeParams);

        optoutButton = new ImageButton(context);
        optoutButton.setId(View.generateViewId());
        optoutButton.setBackgroundColor(Color.TRANSPARENT);
        optoutButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        optoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the optout URL with ACTION_VIEW from this view's context. A null or empty
                // URL makes the tap do nothing.
                if(!TextUtils.isEmpty(nativeAd.optout_url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(nativeAd.optout_url));
                    getContext().startActivity(intent);
                }
            }
        });
        RelativeLayout.LayoutParams optoutParams =
                new RelativeLayout.LayoutParams(
                        GNUtil.convertDpToPx(optoutButtonSize, getContext()),
                        GNUtil.convertDpToPx(optoutButtonSize, getContext())
                );
        optoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        optoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        optoutParams.setMargins(0,
                GNUtil.convertDpToPx(0, getContext()),
                GNUtil.convertDpToPx(0, getContext()),
                GNUtil.convertDpToPx(0, getContext())
        );
        rootLayout.addView(optoutButton, optoutParams);

        // The info row spans the full width below the close button. The icon and title go into it,
        // and in the ratio-0.56 layout the call-to-action button does too.
        infoLayout = new RelativeLayout(getContext());
        infoLayout.setId(View.generateViewId());
        rootLayout.addView(infoLayout);
        RelativeLayout.LayoutParams paramsInfo = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsInfo.addRule(RelativeLayout.BELOW, closeButton.getId());
        infoLayout.setLayoutParams(paramsInfo);

        // Created here but attached to rootLayout only in the else branch of
        // setUpRewardVideoLayout.
        videoContainer = new RelativeLayout(getContext());
        videoContainer.setId(View.generateViewId());

        iconView = new ImageView(context);
        iconView.setId(View.generateViewId());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Icon and title get placeholder parameters here; setUpRewardVideoLayout replaces them
        // with the final ones.
        infoLayout.addView(iconView, layoutParams);

        titleView = new TextView(context);
        titleView.setId(View.generateViewId());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        titleView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        infoLayout.addView(titleView, layoutParams);

        // A player is only created when none exists yet. Its own close button is hidden and it is
        // made non-clickable and disabled, so click-through only happens via ctaButton. Sound
        // starts unmuted.
        if (videoView == null) {
            videoView = new GNSVastVideoPlayerView(context);
            videoView.setListener(videoListener);
            ViewGroup.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            rootLayout.addView(videoView, params);
            videoView.setVisibilityCloseButton(false);
            videoView.setClickable(false);
            videoView.setEnabled(false);
            videoView.setMuted(false);
        }

        ctaButton = new Button(context);
        ctaButton.setId(View.generateViewId());
        ctaButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, ctaTextSize);
        ctaButton.setAllCaps(false);
        ctaButton.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable ctaShape = new GradientDrawable();
        ctaShape.setCornerRadius(GNUtil.convertDpToPx(5, getContext()));
        ctaShape.setColor(Color.parseColor("#1E8BF1"));
        ctaButton.setBackground(ctaShape);
        ctaButton.setOnClickListener(this);
        ViewGroup.LayoutParams ctaParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        rootLayout.addView(ctaButton, ctaParams);

        // Prepare the Alert dialog view
        alertDialog = new GNSRewardAlertDialogView(getContext());
        alertDialog.setTitle("Close Video?");
        alertDialog.setMessage("You will lose your reward");
        // Resume hides the overlay and restarts playback that showAlertDialog paused.
        alertDialog.setPositiveButton("Resume", new GNSRewardAlertDialogView.GNSRewardAlertDialogViewOnClickListener() {
            @Override
            public void onClick() {
                hideAlertDialog();
                if(videoView != null) {
                    videoView.resume();
                }
            }
        });
        // Close hides the overlay before reporting, so the overlay is gone whatever the listener
        // does next.
        alertDialog.setNegativeButton("Close", new GNSRewardAlertDialogView.GNSRewardAlertDialogViewOnClickListener() {
            @Override
            public void onClick() {
                hideAlertDialog();
                notifyVideoClosed();
            }
        });
        // The overlay fills all of rootLayout, so its dim background covers the whole player.
        rootLayout.addView(alertDialog);
        RelativeLayout.LayoutParams alertLayoutParam =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
        alertLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        alertDialog.setLayoutParams(alertLayoutParam);
        // Bring the container to the front of all of the views. So this is visible.
        rootLayout.bringChildToFront(alertDialog);
        // Default is hidden.
        alertDialog.setVisibility(GONE);
        // Add click listener here so it doesn't pass to the layout underneath.
        alertDialog.setClickable(true);

        // Returns this view so the result can be used as the initialized player.
        return this;
    }

    /**
     * Notify abort playing and closing to upper layer.
     */
    public void notifyVideoClosed() {
        // listener comes from the superclass. When it is null, the close is dropped silently.
        if (listener != null) {
            listener.onVideoClose(this);
        }
    }

    /**
     * Display the confirm close dialog.
     */
    public void showAlertDialog() {
        // It is brought to the front again on every show, so the overlay is drawn above any child
        // added to rootLayout after initVideoPlayer.
        if(this.alertDialog != null) {
            alertDialog.setVisibility(VISIBLE);
            // Bring the container to the front of all of the views. So this is visible.
            rootLayout.bringChildToFront(this.alertDialog);
        }
        if (this.videoView != null) {
            // Pausing after the overlay is shown means playback stays stopped until Resume or
            // Close is chosen.
            videoView.pause();
        }
    }

    /**
     * Loads the given content, then lays out the reward video views.
     *
     * @param string A url or an xml string to be loaded in the video player.
     * @param type The load type.
     */
    @Override
    protected synchronized GNSNativeVideoPlayerView loadExec(String string, LoadType type) {
        // The superclass loads first, then the layout is applied, only for reward ads; other ads
        // keep the placeholder layout from initVideoPlayer.
        super.loadExec(string, type);
        if(nativeAd != null && nativeAd.isRewardVideo()) {
            setUpRewardVideoLayout(nativeAd.videoRatio);
        }
        return this;
    }


    /**
     * Hide the confirm close dialog.
     */
    public void hideAlertDialog() {
        // This only hides the overlay and does not resume the video; the Resume callback calls
        // resume itself.
        if(this.alertDialog != null) {
            alertDialog.setVisibility(GONE);
        }
    }

    /**
     * Load the remote file and display in the image view.
     */
    private static class AsyncTaskLoadImage implements Runnable {
        /**
         * The Thread that runs this object only posts a job to workerHandler and then ends. The
         * download and decode run on the worker HandlerThread, and the result is applied on
         * mainHandler.
         */
        Handler mainHandler;
        Handler workerHandler;
        @SuppressLint("StaticFieldLeak")
        private ImageView imageView;
        private String imageUrl;

        /**
         * Starts a dedicated HandlerThread per task; it quits once the image has been handed on.
         */
        AsyncTaskLoadImage(Handler handler, ImageView iv) {
            // Each task gets its own HandlerThread, started here so its looper exists when
            // workerHandler is created.
            HandlerThread workerThread = new HandlerThread("GNSRewardVideoPlayerView.AsyncTaskLoadImage");
            workerThread.start();

            workerHandler = new Handler(workerThread.getLooper());
            mainHandler = handler;
            imageView = iv;
        }

        public void run() {
            if(workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Decode image in background.
                        Bitmap bitmap = null;
                        try {
                            // BitmapFactory.decodeStream returns null for data it cannot decode; a
                            // null bitmap then clears the target view's image.
                            InputStream in = (InputStream) new URL(imageUrl).getContent();
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            // String.valueOf turns a null exception message into the text "null",
                            // so Log.e always receives a string.
                            Log.e("AsyncTaskLoadImage", String.valueOf(e.getMessage()));
                        }

                        if(mainHandler != null) {
                            // The bitmap is copied into a final local so the anonymous Runnable
                            // can capture it.
                            final Bitmap loadedBitmap = bitmap;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(imageView != null) {
                                        imageView.setImageBitmap(loadedBitmap);
                                    }
                                }
                            });
                        }
                        // quitSafely lets messages already due finish, then ends the worker thread
                        // after this single job.
                        workerHandler.getLooper().quitSafely();
                    }
                });
            }
        }


        /**
         * Returns this for chaining. The URL must be set before the task's thread starts, because
         * the worker reads imageUrl when it runs.
         */
        public AsyncTaskLoadImage setUrl(String url) {
            imageUrl = url;
            return this;
        }
    }
}
