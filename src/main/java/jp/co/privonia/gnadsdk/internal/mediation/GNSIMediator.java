/*
 * Contract for the loaders that GNSAdMediator creates for each load. init receives the mediator's
 * own adaptee lists by reference, a main-looper Handler and the relay listener. The mediator then
 * calls setNeedNotify(true) and start, and hands over the zone later with setZoneInfo.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * ゾーンの広告ソースを読み込むメディエーター
 */
public interface GNSIMediator {

    void init(Activity activity, String siteId, String adUnitId, Handler handler, ArrayList<GNSAdaptee> workerAdaptees, LinkedList<GNSAdaptee> playableAdaptees, GNSAdaptee.GNSAdapteeListener adapterWorkerListener, GNSAdMediator adMediator);

    boolean getPlayableGettingFlag();

    void setPlayableGettingFlag(boolean playableGetting);

    boolean getNeedNotify();

    void setNeedNotify(boolean needNotify);

    void adapterDidReceiveAd(GNSAdaptee adaptee);

    void didFailToLoadAdwithError(GNSException e);

    void setZoneInfo(GNSZoneInfo zoneInfo);

    void resetZoneInfo();

    void start();

    void pause();

    void stop();

    void destroy();
}
