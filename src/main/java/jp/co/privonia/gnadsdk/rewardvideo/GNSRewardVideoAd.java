/*
 * Passes a loaded player to GNSRewardVideoActivity through a static field and starts that
 * activity.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.content.Intent;

/**
 * リワード動画をGNSRewardVideoActivityで全画面表示する
 */
public class GNSRewardVideoAd {

    /**
     * Holds the last player given to show until it is replaced. The getter returns it, or null
     * before any show.
     */
    private static GNSRewardVideoPlayerView playerView;

    /**
     * 読み込んだプレイヤーを保持し、GNSRewardVideoActivityを開始する
     *
     * @param activity 呼び出し元のActivity
     * @param view     GNNativeAdを読み込んだプレイヤー
     */
    public static void show(Activity activity, GNSRewardVideoPlayerView view) {
        playerView = view;
        activity.startActivity(new Intent(activity, GNSRewardVideoActivity.class));
    }

    public static GNSRewardVideoPlayerView getGNSNativeVideoPlayerView() {
        return playerView;
    }
}
