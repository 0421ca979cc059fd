/*
 * Carries one native ad's fields and sends its impression and click tracking. Each tracking call
 * starts its own thread, which requests the URLs one after another in list order. A failing URL is
 * logged at debug level and the rest still go out.
 */
package jp.co.privonia.sdk.ads.nativead;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;

/**
 * ネイティブ広告。アプリがGNSNativeVideoPlayerView.load()に渡す
 */
public class GNNativeAd {

    public String vast_xml;
    public String title;
    public String cta;
    public String icon_url;
    public String optout_url;
    public String optout_image_url;

    /** 動画の幅 / 高さ */
    public double videoRatio;

    /** リワード動画広告 */
    public boolean reward_video;

    /** インプレッション計測URL */
    public List<String> imp_urls = new ArrayList<>();

    /** クリック計測URL */
    public List<String> click_urls = new ArrayList<>();

    public boolean isRewardVideo() {
        return reward_video;
    }

    public void onTrackingImpression() {
        sendTracking(imp_urls);
    }

    public void onTrackingClick() {
        sendTracking(click_urls);
    }

    /**
     * 計測URLをワーカースレッドでGETする
     */
    private void sendTracking(final List<String> urls) {
        // A new thread per call keeps the requests off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        new GNSHttpConnection().setUrl(url).execute();
                    } catch (Exception e) {
                        // GNSHttpConnection throws GNSException without declaring it
                        GNAdLogger.getInstance().debug_e("GNNativeAd", "tracking failed " + url + " " + e.getMessage());
                    }
                }
            }
        }).start();
    }
}
