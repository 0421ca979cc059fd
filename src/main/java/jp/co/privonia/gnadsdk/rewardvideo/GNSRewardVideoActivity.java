package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.privonia.gnadsdk.internal.videoplayer.GNSVastVideoPlayerView;

/**
 * Activity that shows the reward video player.
 */
public class GNSRewardVideoActivity extends Activity {
    /**
     * The view showing the video player.
     */
    private GNSRewardVideoPlayerView playerView;
    /**
     * The current Activity. Global to be able to close it from the static context.
     */
    private static Activity currentActivity = null;

    /**
     * Force finish current activity.
     */
    public static void finishCurrentActivity() {
        // Only the most recently created activity is held, so a second instance overwrites the
        // first. Clearing the field drops the reference after finish.
        if(currentActivity != null) {
            currentActivity.finish();
            currentActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While the video plays, back asks for confirmation instead of leaving. Otherwise the
        // activity finishes first and then the close is reported. If there is no player, back does
        // nothing.
        if(playerView != null) {
            if (playerView.isPlaying()) {
                playerView.showAlertDialog();
            } else {
                super.onBackPressed();
                playerView.notifyVideoClosed();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reward layout is built from the shorter screen side, and portrait is forced to match
        // it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stored before any early finish, so finishCurrentActivity can also reach an activity that
        // had no player.
        currentActivity = this;

        playerView = GNSRewardVideoAd.getGNSNativeVideoPlayerView();
        if (playerView != null) {
            playerView.setActivity(this);
            playerView.setVisibilityReplayButton(false);

            // The impression is tracked only when the player is ready and actually shown.
            if (playerView != null && playerView.isReady()) {
                playerView.show();
                playerView.getGNNativeAd().onTrackingImpression();
            }

            // Materialize the layout.
            setContentView(playerView);
        } else {
            // Without a player view there is nothing to show, so the activity closes itself.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An activity that ends on its own is not kept for finishCurrentActivity.
        if (currentActivity == this) {
            currentActivity = null;
        }
        if (playerView != null) {
            // Releases the player when the activity goes away; the view is not reused after this.
            playerView.remove();
            playerView = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.pause();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A finished video is not restarted when the activity comes back to the foreground.
        if (playerView != null && playerView.getPlayStatus() != GNSVastVideoPlayerView.StatusPlay.FINISHED) {
            playerView.resume();
        }
    }
}
