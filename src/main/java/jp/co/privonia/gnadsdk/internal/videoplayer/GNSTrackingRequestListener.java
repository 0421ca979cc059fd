/*
 * Callback for a tracking request's success or failure.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSTrackingRequestListener {
    void onLoadSuccess();

    void onLoadFailed(GNSException e);
}
