/*
 * Tells the app when a fullscreen interstitial loads, fails, is about to show and closes, naming
 * the ad network for the last two.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * フルスクリーンインタースティシャルのリスナー
 */
public interface GNSFullscreenInterstitialAdListener {
    void fullscreenInterstitialAdDidReceiveAd();

    void didFailToLoadWithError(GNSException error);

    void fullscreenInterstitialAdWillPresentScreen(String adnetworkName);

    void fullscreenInterstitialAdDidClose(String adnetworkName);
}
