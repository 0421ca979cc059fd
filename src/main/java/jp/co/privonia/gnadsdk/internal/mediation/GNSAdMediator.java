/*
 * Runs one ad load per loadRequest and shows the best ready ad. loadRequest replaces any loader
 * with a Wi-Fi or non-Wi-Fi GNSIMediator that shares this object's two adaptee lists, starts it,
 * and fetches the zone on a worker thread. A zone that passes the status, content, view-limit and
 * delivery-rate checks is stored and handed to the loader on the UI thread. A failed zone request
 * reaches notifyStatus as FAIL. getReadyAdaptees picks showable entries of playableAdaptees in
 * zone source order, and show plays the first and counts the start.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;
import jp.co.privonia.gnadsdk.common.GNSHttpConnection;

/**
 * 広告メディエーション: ゾーン情報を取得し、広告ソースの読み込みをGNSIMediatorに任せ、準備できた広告を表示する
 */
public class GNSAdMediator {

    /**
     * アプリ側への通知種別
     */
    public enum MediatorNotifyStatus {
        SUCCESS,
        FAIL
    }

    protected Activity activity;
    protected GNAdLogger logger;

    /** サブクラスが設定するアダプターリスナー */
    protected GNSAdaptee.GNSAdapteeListener adapteeListener;

    /** 広告ソースの読み込み処理 (Wi-Fi時は一括、それ以外は1つずつ) */
    protected GNSIMediator loadHandler;

    /** 広告表示中 */
    public boolean playing = false;

    /**
     * zoneId and requestUrl are read when loadRequest runs, so the setters affect only later
     * loads.
     */
    private String zoneId;
    private String requestUrl;
    /**
     * Null until a fetched zone passes every check. It is written on the worker thread and read on
     * the UI thread.
     */
    private GNSZoneInfo zoneInfo;
    /**
     * Both lists are passed by reference to the loader in loadRequest, so entries it adds are what
     * getReadyAdaptees and show see.
     */
    private final ArrayList<GNSAdaptee> workerAdaptees = new ArrayList<>();
    private final LinkedList<GNSAdaptee> playableAdaptees = new LinkedList<>();
    /**
     * Volatile because both the worker thread that fetches the zone and the UI thread touch these
     * flags.
     */
    private volatile boolean loadRequested = false;
    private volatile boolean background = false;

    public GNSAdMediator(Activity activity, String zoneId, String mediationUrl) {
        this.activity = activity;
        this.zoneId = zoneId;
        this.requestUrl = mediationUrl;
        this.logger = GNAdLogger.getInstance();
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * 読み込み結果の通知。サブクラスがアプリ側へ通知する
     */
    protected void notifyStatus(MediatorNotifyStatus status, GNSException error) {
        // Clears the notify flag that loadRequest set. A subclass that overrides this keeps that
        // reset only by calling super.
        if (loadHandler != null) {
            loadHandler.setNeedNotify(false);
        }
    }

    /**
     * 表示できる広告(ゾーンの優先度順)
     */
    public List<GNSAdaptee> getReadyAdaptees() {
        List<GNSAdaptee> ready = new ArrayList<>();
        // Read once into a local, because the worker thread may replace zoneInfo during the loops.
        GNSZoneInfo zone = zoneInfo;
        if (zone == null) {
            return ready;
        }
        // The outer loop over zone sources sets the order. Example: sources A then B, with
        // playableAdaptees holding B then A, both EXISTS, give [A, B]. A non-EXISTS adaptee is
        // left out.
        for (GNSZoneInfoSource source : zone.sources) {
            for (GNSAdaptee adaptee : playableAdaptees) {
                if (adaptee.mAsid.equals(source.asid) && adaptee.canShow()) {
                    ready.add(adaptee);
                }
            }
        }
        return ready;
    }

    /**
     * 広告の読み込みを開始する
     */
    public void loadRequest() {
        setLoadRequested(true);
        setBackground(false);
        // The old loader is torn down before a new one receives the same lists.
        if (loadHandler != null) {
            loadHandler.destroy();
        }
        // Wi-Fi gets GNSMediatorWifi; any other connection, or none, gets GNSMediatorImt.
        loadHandler = isWifiConnected() ? new GNSMediatorWifi() : new GNSMediatorImt();
        // Site id is null and the zone id is passed as the ad unit id. The Handler posts to the
        // activity's main looper.
        loadHandler.init(activity, null, zoneId, new Handler(activity.getMainLooper()), workerAdaptees, playableAdaptees, workerListener, this);
        loadHandler.setNeedNotify(true);
        // The loader starts before the zone is known and receives it later through setZoneInfo.
        loadHandler.start();

        // Example: zoneId 123 appends ?zone_id=123 to requestUrl, with the id used as given.
        final String url = requestUrl + "?zone_id=" + zoneId;
        // The HTTP request runs off the main thread, where Android forbids network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestZoneInfo(url);
            }
        }).start();
    }

    /**
     * Checks run in order, and each throws a GNSException with its own code, so the first failing
     * check decides the error.
     */
    private void requestZoneInfo(String url) {
        logger.debug("Mediator", "request zone info " + url);
        try {
            GNSHttpConnection connection = new GNSHttpConnection().setUrl(url);
            if (!connection.execute()) {
                throw new GNSException(GNSException.ERR_STATUS_CODE_IS_NOT_OK);
            }
            final GNSZoneInfo zone = GNSZoneInfo.parse(connection.getResponseBody());
            if (zone == null) {
                throw new GNSException(GNSException.ERR_NO_EXISTS_ZONE_INFO);
            }
            if (zone.sources.isEmpty()) {
                throw new GNSException(GNSException.ERR_NO_EXISTS_ZONE_SOURCES);
            }
            if (GNSMediationAdTerm.isViewLimitReached(activity, zone)) {
                throw new GNSException(GNSException.ERR_AD_SHOW_LIMIT_OVER);
            }
            // A draw at or above deliveryRate drops this load. Example: with a rate of 30, draws
            // from 30 up fail with ERR_AD_SHOW_RATE.
            if (GNSMediationAdTerm.generateRandomNumber() >= zone.deliveryRate) {
                throw new GNSException(GNSException.ERR_AD_SHOW_RATE);
            }
            zoneInfo = zone;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread, where the loader was created and started.
                    loadHandler.setZoneInfo(zone);
                }
            });
        } catch (JSONException e) {
            // Malformed JSON is reported with the same code as a response without a zone.
            failLoad(new GNSException(GNSException.ERR_NO_EXISTS_ZONE_INFO));
        } catch (Exception e) {
            // GNSHttpConnection throws GNSException without declaring it
            failLoad(e instanceof GNSException ? (GNSException) e : new GNSException(GNSException.ERR_OTHER, e.getMessage()));
        }
    }

    /**
     * Runs on the worker thread, so a subclass's notifyStatus is called off the UI thread.
     */
    private void failLoad(GNSException error) {
        logger.debug("Mediator", "zone info error " + error.getCode());
        setLoadRequested(false);
        notifyStatus(MediatorNotifyStatus.FAIL, error);
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Mobile data and no active network both count as not Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 準備できた広告のうち最も優先度の高いものを表示し、起動回数を数える
     */
    public void show() {
        // Requires at least one ready adaptee; with none, get(0) throws IndexOutOfBoundsException.
        GNSAdaptee adaptee = getReadyAdaptees().get(0);
        playing = true;
        // Removed so it is not offered again, but kept in workerAdaptees so pause, resume and
        // destroy still reach it.
        playableAdaptees.remove(adaptee);
        // RewardVideo is counted under video; the other type is counted under its enum name.
        String type = (zoneInfo.zoneType == GNSZoneInfo.ZoneType.RewardVideo) ? "video" : zoneInfo.zoneType.toString();
        // The long cast applies before the multiplications, so the interval is computed in long.
        // Example: 60 minutes gives 3,600,000 ms.
        GNSMediationAdStartCnt.incrementStartCount(activity, type, (long) zoneInfo.resetIntervalMinutes * 60 * 1000);
        adaptee.show();
    }

    public void onPause() {
        if (loadHandler != null) {
            loadHandler.pause();
        }
        for (GNSAdaptee adaptee : workerAdaptees) {
            adaptee.pause();
        }
    }

    public void onResume() {
        for (GNSAdaptee adaptee : workerAdaptees) {
            adaptee.resume(activity);
        }
        // Reuses onStart, so resuming also clears the background flag and restarts the loader.
        onStart();
    }

    public void onStart() {
        setBackground(false);
        if (loadHandler != null) {
            loadHandler.start();
        }
    }

    public void onStop() {
        if (loadHandler != null) {
            loadHandler.stop();
        }
    }

    /**
     * After destroy, a loadRequest builds a fresh loader over the emptied lists.
     */
    public void destroy() {
        for (GNSAdaptee adaptee : workerAdaptees) {
            adaptee.destroy();
        }
        workerAdaptees.clear();
        playableAdaptees.clear();
        if (loadHandler != null) {
            loadHandler.destroy();
            loadHandler = null;
        }
    }

    /**
     * バックグラウンドに移った場合は処理を止める
     */
    boolean needTaskStop() {
        return background;
    }

    boolean isLoadRequested() {
        return loadRequested;
    }

    void setLoadRequested(boolean loadRequested) {
        this.loadRequested = loadRequested;
    }

    void setBackground(boolean background) {
        this.background = background;
    }

    /**
     * adapteeListenerへ中継し、広告が閉じたら表示中を解除する
     */
    private final GNSAdaptee.GNSAdapteeListener workerListener = new GNSAdaptee.GNSAdapteeListener() {
        @Override
        public void adapterDidReceiveAd(GNSAdaptee adaptee, Object arg1) {
            adapteeListener.adapterDidReceiveAd(adaptee, arg1);
        }

        @Override
        public void adapterDidShownAd(GNSAdaptee adaptee, Object arg1) {
            adapteeListener.adapterDidShownAd(adaptee, arg1);
        }

        @Override
        public void adapterDidCloseAd(GNSAdaptee adaptee, Object arg1) {
            // playing is cleared before relaying, so the app's close handler already sees no ad
            // playing. adapteeListener must be set by the subclass before any adaptee reports.
            playing = false;
            adapteeListener.adapterDidCloseAd(adaptee, arg1);
        }

        @Override
        public void didFailToLoadAdwithError(GNSException error) {
            adapteeListener.didFailToLoadAdwithError(error);
        }
    };
}
