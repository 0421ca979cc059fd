/*
 * Loads ads for every source of a zone in one pass. A UI-thread task walks each source and does
 * one of three things: it reuses a playable or worker adaptee, creates a new one, or reports a
 * source it could not build. For each adaptee it reports ones with stock as loaded and starts
 * preloads for the rest without waiting between them. Success callbacks add adaptees to the
 * playable list and end loading once a higher-priority ad is in hand. Failure callbacks end
 * loading when no pending source remains or such an ad is in hand. Zone info received while
 * needTaskStop holds is kept until start(), and each applied zone info reruns the whole pass.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

class GNSMediatorWifi extends GNSMediatorAbstract implements GNSIMediator {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Activity activity, String siteId, String adUnitId, Handler handler, ArrayList<GNSAdaptee> workerAdaptees, LinkedList<GNSAdaptee> playableAdaptees, GNSAdaptee.GNSAdapteeListener adapterWorkerListener, GNSAdMediator adMediator) {
        // Must run before any other method, since every path below uses logger, adMediator or
        // rawSources. The lists are kept by reference and shared with the caller.
        this.activity = activity;
        this.siteId = siteId;
        this.adUnitId = adUnitId;
        this.workerAdaptees = workerAdaptees;
        this.playableAdaptees = playableAdaptees;
        this.adapterWorkerListener = adapterWorkerListener;
        this.adMediator = adMediator;

        logger = GNAdLogger.getInstance();

        rawSources = new ArrayList<>();
    }

    @Override
    public boolean getPlayableGettingFlag() {
        return super.getPlayableGettingFlag();
    }

    @Override
    public void setPlayableGettingFlag(boolean playableGetting) {
        super.setPlayableGettingFlag(playableGetting);
    }

    @Override
    public boolean getNeedNotify() {
        // Marks a success notice as still owed, which keeps a background failure from clearing the
        // load request.
        return loadNoticeRequired;
    }

    @Override
    public void setNeedNotify(boolean needNotify) {
        this.loadNoticeRequired = needNotify;
    }

    /**
     * Delegate method of load success notification.
     *
     * @param adaptee The adaptee that loaded the ad.
     */
    @Override
    public void adapterDidReceiveAd(GNSAdaptee adaptee) {
        logger.debug("Wifi", "Ad loading success " + adaptee.getAdnetworkName());

        // Results that arrive after the load request was cleared are dropped.
        if (!adMediator.isLoadRequested()) {
            logger.debug("Wifi", "Since the load request has not been made, the reproduction standby AD generation processing is stopped " + adaptee.getAdnetworkName());
            return;
        }
        if (!adaptee.canShow()) {
            logger.e("Wifi", "Because there is no stock, stop playback standby AD generation processing. Apart from occurring in the mock, this pattern usually does not exist " + adaptee.getAdnetworkName());
            return;
        }

        addPlayableAdaptee(adaptee);

        logger.debug("Wifi", "Determining whether it was possible to acquire a high priority AD from successful video advertisement loading " + adaptee.getAdnetworkName());
        // Success never requests more work, since the task has already started every source; only
        // the stopping condition is checked here.
        if (canAcquireHighPriorityAd()) {
            setPlayableGettingFlag(false);
            // In the background the load request stays set, so later callbacks still pass the
            // guard above.
            if (!needTaskStop()) {
                logger.debug("Wifi", "Since it is foreground, the load request flag is turned off");
                adMediator.setLoadRequested(false);
            } else {
                logger.debug("Wifi", "Since it is background, do not turn off the load request flag");
            }
        }
    }

    @Override
    public void didFailToLoadAdwithError(GNSException e) {
        logger.debug("Wifi", "Ad loading failure " + e.getAdnetworkName() + " " + e.getCode() + ":" + e.getMessage());
        if (!adMediator.isLoadRequested()) {
            logger.debug("Wifi", "Since load request has not been issued, load processing is stopped");
            return;
        }
        logger.debug("Wifi", "Ad loading failure " + e.getAdnetworkName());
        // The base class handles the failure before the pending count is read below.
        onLoadAdWithError(e);

        logger.debug("Wifi", "Determine whether it was possible to acquire a high priority AD from ad load failure " + e.getAdnetworkName());
        // Loading ends when no pending source is left or a higher-priority ad is playable.
        // Otherwise the method returns without changing any flag, and later callbacks decide.
        if (rawSources.size() == 0 || canAcquireHighPriorityAd()) {
            setPlayableGettingFlag(false);
            if (!needTaskStop()) {
                logger.debug("Wifi", "Since it is foreground, the load request flag is turned off");
                adMediator.setLoadRequested(false);
            } else {
                // In the background the load request is kept while a success notice is still owed.
                if (!loadNoticeRequired) {
                    logger.debug("Wifi", "Background and Successfully notified, so please turn off the load request flag");
                    adMediator.setLoadRequested(false);
                } else {
                    logger.debug("Wifi", "Do not turn off load request flag during background and success succeeded");
                }
            }
        }
    }

    @Override
    public void setZoneInfo(GNSZoneInfo zoneInfo) {
        // Only the latest zone info received in the background is kept; start() applies it.
        if (!needTaskStop()) {
            updateZoneInfo(zoneInfo);
        } else {
            backupZoneInfo = zoneInfo;
        }
    }

    @Override
    public void resetZoneInfo() {
        logger.debug("Wifi", "Zone information reset");
        // Replaced with a fresh empty object rather than null, so start() still reaches its zone
        // branch.
        zoneInfo = new GNSZoneInfo();
    }

    @Override
    public synchronized void start() {
        logger.debug("Wifi", "start");
        // Zone info held back from the background is applied once and then cleared.
        if (backupZoneInfo != null) {
            logger.debug("Wifi", "start New ZoneInfo worker");
            updateZoneInfo(backupZoneInfo);
            backupZoneInfo = null;
        } else {
            if (null != zoneInfo) {
                logger.debug("Wifi", "start ZoneInfo task");
                // With the current zone, the pass reruns only if the flag was already set before
                // start(); the flag is set only after these branches.
                if (getPlayableGettingFlag()) {
                    updateZoneInfo(zoneInfo);
                }
            }
        }
        setPlayableGettingFlag(true);
    }

    @Override
    public void pause() {
        logger.debug("Wifi", "pause");
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void destroy() {
        logger.debug("Wifi", "destroy");
    }

    /**
     * Each run covers every source of zoneInfo, not just the pending ones. A failure partway
     * through does not stop the loop.
     */
    private Runnable tmpAdGenerator = new Runnable() {
        @Override
        public void run() {
            logger.debug("Wifi", "TmpAD generation start");

            logWorkerStatus();
            logPlayableStatus();

            // The whole pass is skipped in the background, before any source is touched.
            if (needTaskStop()) {
                logger.debug("Wifi", "it moved to the background so once it ended TmpAD generation task");
                return;
            }

            // Unlike the one-by-one mediator, every source of the zone is prepared at once
            for (Iterator<GNSZoneInfoSource> i = zoneInfo.sources.iterator(); i.hasNext(); ) {
                GNSZoneInfoSource source = i.next();
                // An adaptee that is already playable for this source is re-added to the workers
                // and reported without a new load.
                GNSAdaptee adaptee = findPlayableAdaptee(source);
                if (adaptee != null) {
                    workerAdaptees.add(adaptee);
                    logger.debug("Wifi", "Since it is already in playback standby AD, TmpAD is created there " + source.adnetworkName);
                    adapterDidReceiveAd(adaptee);
                    continue;
                }
                // An existing worker for the same source is reused before a new adaptee is
                // created.
                adaptee = findWorkerAdaptee(source);
                if (adaptee == null) {
                    logger.debug("Wifi", "TmpAD Create " + source.adnetworkName);
                    adaptee = createAdaptee(source);
                }
                if (adaptee != null) {
                    if (adaptee.canShow()) {
                        logger.debug("Wifi", "There is already AD stock " + adaptee.getAdnetworkName());
                        adapterDidReceiveAd(adaptee);
                        continue;
                    }
                    logger.debug("Wifi", "preload start " + adaptee.getAdnetworkName());
                    // The loop moves on to the next source without waiting for this preload to
                    // finish.
                    adaptee.preload();
                    continue;
                }
                logger.debug("Wifi", "Deletion from unprocessed AD because creation failed " + source.adnetworkName);
                // The failure report can clear the load request. Once it does, success reports for
                // later sources in this pass are dropped by the guard in adapterDidReceiveAd.
                rawSources.remove(source);
                if (isSourceAvailable(source)) {
                    didFailToLoadAdwithError(new GNSException(source.adnetworkName, GNSException.ERR_ADNW_INIT_FAILED, null, source.asid));
                } else {
                    didFailToLoadAdwithError(new GNSException(source.adnetworkName, GNSException.ERR_SDK_ADAPTER_VERSION_COMPATIBILITY, null, source.asid));
                }
            }

            logger.debug("Wifi", "TmpAD generation end");
            logWorkerStatus();
            logPlayableStatus();
        }
    };

    private synchronized void updateZoneInfo(GNSZoneInfo zoneInfo) {
        // There is no identity check, so passing the same object again rebuilds the pending list
        // and reruns the pass; null is ignored.
        if (null != zoneInfo) {
            this.zoneInfo = zoneInfo;
            logger.debug("Wifi", "ZoneInfo update");

            initRawAds();

            // The task runs directly without checking the playable-getting flag, and at once if
            // the caller is on the UI thread.
            activity.runOnUiThread(tmpAdGenerator);
        }
    }
}
