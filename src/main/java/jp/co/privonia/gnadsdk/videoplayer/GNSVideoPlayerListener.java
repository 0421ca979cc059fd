/*
 * Player events passed to the app, each with the GNSVideoPlayerView that raised it.
 */
package jp.co.privonia.gnadsdk.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * 動画プレイヤーのリスナー
 */
public interface GNSVideoPlayerListener {
    void onVideoClose(GNSVideoPlayerView view);

    void onVideoPlayComplete(GNSVideoPlayerView view);

    void onVideoFailWithError(GNSVideoPlayerView view, GNSException e);

    void onVideoReceiveSetting(GNSVideoPlayerView view);

    void onVideoStartPlaying(GNSVideoPlayerView view);
}
