/*
 * Events from the internal video player: close, completion, error, settings received and start of
 * playback.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSVastVideoPlayerListener {
    void onVideoPlayClose();

    void onVideoPlayComplete();

    void onVideoFailWithError(GNSException e);

    void onVideoReceiveSetting();

    void onVideoStartPlaying();
}
