/*
 * Base class for one ad network's adapter, created by reflection from a zone source's network
 * name. setUp gives it the activity, zone, source and mediator, and copies the source's asid into
 * mAsid, which the mediator matches against zone sources. setAdapterWorkerListener connects it to
 * the mediator's relay. Subclasses implement the network calls, and canShow is true only while
 * status is EXISTS.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * 広告ネットワーク1つ分のアダプター。アダプターは広告ネットワークごとにアプリが追加する
 * (jp.co.privonia.gnadsdk.adapter.GNSAdapter + 広告ネットワーク名)
 */
public abstract class GNSAdaptee {

    /**
     * アダプターの状態
     */
    public enum GNSAdapteeStatus {
        /** 読み込み中 */
        INIT,
        /** 在庫あり */
        EXISTS,
        /** 読み込み失敗 */
        FAILED
    }

    /**
     * アダプターからメディエーターへの通知
     */
    public interface GNSAdapteeListener {
        void adapterDidReceiveAd(GNSAdaptee adaptee, Object arg1);

        void adapterDidShownAd(GNSAdaptee adaptee, Object arg1);

        void adapterDidCloseAd(GNSAdaptee adaptee, Object arg1);

        void didFailToLoadAdwithError(GNSException error);
    }

    /** アダプタークラスのパッケージ */
    private static final String ADAPTER_PACKAGE = "jp.co.privonia.gnadsdk.adapter";

    /** 広告ソースID */
    public String mAsid;

    protected Activity activity;
    protected String siteId;
    protected GNSZoneInfo zoneInfo;
    protected GNSZoneInfoSource source;
    protected String adUnitId;
    protected GNSAdMediator adMediator;
    protected GNSAdapteeListener listener;
    /**
     * Starts at INIT and nothing in this base class changes it, so canShow stays false until a
     * subclass sets EXISTS.
     */
    protected GNSAdapteeStatus status = GNSAdapteeStatus.INIT;

    /**
     * 広告ソースのアダプターを生成する
     *
     * @return アダプター。アダプタークラスがない場合はnull
     */
    public static GNSAdaptee create(GNSZoneInfoSource source) {
        try {
            // Example: adnetworkName X loads jp.co.privonia.gnadsdk.adapter.GNSAdapterX through
            // its no-argument constructor, which must be accessible from here.
            return (GNSAdaptee) Class.forName(ADAPTER_PACKAGE + ".GNSAdapter" + source.adnetworkName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            GNAdLogger.getInstance().debug_w("GNSAdaptee", "No adapter for " + source.adnetworkName + ": " + e);
            return null;
        }
    }

    /**
     * Must run before getAdnetworkName, which reads source.
     */
    public void setUp(Activity activity, String siteId, GNSZoneInfo zoneInfo, GNSZoneInfoSource source, String adUnitId, GNSAdMediator adMediator) {
        this.activity = activity;
        this.siteId = siteId;
        this.zoneInfo = zoneInfo;
        this.source = source;
        this.mAsid = source.asid;
        this.adUnitId = adUnitId;
        this.adMediator = adMediator;
    }

    public void setAdapterWorkerListener(GNSAdapteeListener listener) {
        this.listener = listener;
    }

    public String getAdnetworkName() {
        return source.adnetworkName;
    }

    public GNSAdapteeStatus getStatus() {
        return status;
    }

    public boolean canShow() {
        return status == GNSAdapteeStatus.EXISTS;
    }

    /**
     * Only swaps the activity used by later calls.
     */
    public void resume(Activity activity) {
        this.activity = activity;
    }

    /** 広告ネットワークが使用可能か */
    public abstract boolean isEnable();

    /** 広告ネットワークの初期化 */
    public abstract void start();

    /** 広告の読み込み */
    public abstract void preload();

    /** 広告の表示 */
    public abstract void show();

    public abstract void pause();

    public abstract void destroy();
}
