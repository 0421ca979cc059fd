/*
 * Callback for an image download's success or failure.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSImageRequestTaskListener {
    void onDownloadSuccess();

    void onDownloadFailed(GNSException e);
}
