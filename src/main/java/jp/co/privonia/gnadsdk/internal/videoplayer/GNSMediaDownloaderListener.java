/*
 * Callback for a media download's success or failure, or for a skipped preload.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSMediaDownloaderListener {
    void onDownloadSuccess();

    void onDownloadFailed(GNSException e);

    /** 動画がキャッシュより大きく事前読み込みしない場合 */
    void onNotPreload();
}
