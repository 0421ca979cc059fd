/*
 * Native player events passed to the app, each with the GNSNativeVideoPlayerView that raised it.
 */
package jp.co.privonia.sdk.ads.nativead;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * ネイティブ動画プレイヤーのリスナー
 */
public interface GNSNativeVideoPlayerListener {
    void onVideoClose(GNSNativeVideoPlayerView view);

    void onVideoPlayComplete(GNSNativeVideoPlayerView view);

    void onVideoFailWithError(GNSNativeVideoPlayerView view, GNSException e);

    void onVideoReceiveSetting(GNSNativeVideoPlayerView view);

    void onVideoStartPlaying(GNSNativeVideoPlayerView view);
}
