/*
 * Loads ads one source at a time. When zone info is applied, its sources become a pending list. A
 * UI-thread task takes the head of that list and does one of three things: it reuses a playable or
 * worker adaptee, creates a new one, or reports a source it could not build. It then either
 * reports the adaptee as loaded or starts its preload. The success and failure callbacks then
 * decide whether to post the task again for the next source or to end loading by clearing the
 * playable-getting flag and the mediator's shared load-request flag. Zone info that arrives while
 * needTaskStop holds is held back until start().
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

class GNSMediatorImt extends GNSMediatorAbstract implements GNSIMediator {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Activity activity, String siteId, String adUnitId, Handler handler, ArrayList<GNSAdaptee> workerAdaptees, LinkedList<GNSAdaptee> playableAdaptees, GNSAdaptee.GNSAdapteeListener adapterWorkerListener, GNSAdMediator adMediator) {
        // Must run before any other method, since every path below uses logger, adMediator or
        // rawSources. The worker and playable lists are kept by reference, so adaptees added here
        // are visible to whoever passed them in.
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
        // Marks a success notice as still owed. When it is set, a failure in the background leaves
        // the load request in place.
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
        logger.debug("Imt", "Ad loading success " + adaptee.getAdnetworkName());
        // Results that arrive after the load request was cleared are dropped, so a late callback
        // cannot restart the chain.
        if (!adMediator.isLoadRequested()) {
            logger.debug("Imt", "Since the load request has not been made, the reproduction standby AD generation processing is stopped " + adaptee.getAdnetworkName());
            return;
        }
        if (!adaptee.canShow()) {
            logger.e("Imt", "Because there is no stock, stop playback standby AD generation processing. Apart from occurring in the mock, this pattern usually does not exist " + adaptee.getAdnetworkName());
            return;
        }

        addPlayableAdaptee(adaptee);

        // While a higher-priority ad may still be obtained, the task is posted again for the next
        // pending source. Otherwise loading is finished and the playable-getting flag is cleared.
        if (!canAcquireHighPriorityAd()) {
            logger.debug("Imt", "Since a high priority AD can not be acquired, the next TmpAD is generated");
            scheduleTmpAdGeneration();
        } else {
            setPlayableGettingFlag(false);

            // In the background the load request stays set, so later callbacks still pass the
            // guard above.
            if (!needTaskStop()) {
                logger.debug("Imt", "Since it is foreground, the load request flag is turned off");
                adMediator.setLoadRequested(false);
            } else {
                logger.debug("Imt", "Since it is background, do not turn off the load request flag");
            }
        }
    }

    @Override
    public void didFailToLoadAdwithError(GNSException e) {
        logger.debug("Imt", "Ad loading failed " + e.getAdnetworkName() + " " + e.getCode() + ":" + e.getMessage());
        if (!adMediator.isLoadRequested()) {
            logger.debug("Imt", "Since load request has not been issued, load processing is stopped");
            return;
        }
        logger.debug("Imt", "Ad loading failed " + e.getAdnetworkName());
        // The base class handles the failure before the pending count is read below.
        onLoadAdWithError(e);

        // A further source is tried only while one is pending and no higher-priority ad is in
        // hand. For example, with two pending and nothing better playable the task is posted
        // again; with zero pending the chain ends.
        if (rawSources.size() > 0 && !canAcquireHighPriorityAd()) {
            logger.debug("Imt", "Since there is an unprocessed AD and a high-priority AD can not be acquired, the next TmpAD is generated");
            scheduleTmpAdGeneration();
        } else {
            setPlayableGettingFlag(false);

            if (!needTaskStop()) {
                logger.debug("Imt", "Since it is foreground, the load request flag is turned off");
                // A higher-priority ad that is already playable is replayed through
                // adapterDidReceiveAd, which clears the load request itself in the foreground. If
                // none is playable, the flag is cleared directly.
                if (canAcquireHighPriorityAd()) {
                    GNSAdaptee playableAdaptee = findFirstPlayableAdaptee();
                    if (null != playableAdaptee) {
                        adapterDidReceiveAd(playableAdaptee);
                    }
                } else {
                    adMediator.setLoadRequested(false);
                }
            } else {
                // In the background the load request is kept while a success notice is still owed,
                // and cleared otherwise.
                if (!loadNoticeRequired) {
                    logger.debug("Imt", "Since the background and success notification has been completed, the load request flag is turned off");
                    adMediator.setLoadRequested(false);
                } else {
                    logger.debug("Imt", "Do not turn off load request flag during background and success succeeded");
                }
            }
        }
    }

    @Override
    public void setZoneInfo(GNSZoneInfo zoneInfo) {
        // Only the latest zone info received in the background is kept; start() applies it.
        if (!needTaskStop()) {
            logger.debug("Imt", "Zone information immediate update");
            updateZoneInfo(zoneInfo);
        } else {
            logger.debug("Imt", "Update zone information after returning from background");
            backupZoneInfo = zoneInfo;
        }
    }

    @Override
    public void resetZoneInfo() {
        logger.debug("Imt", "Zone information reset");
        // Replaced with a fresh empty object rather than null, so start() still takes its
        // scheduling branch afterwards.
        zoneInfo = new GNSZoneInfo();
    }

    @Override
    public synchronized void start() {
        logger.debug("Imt", "start");

        // Zone info held back from the background takes priority over the current one and is
        // cleared, so it is applied only once.
        if (backupZoneInfo != null) {
            updateZoneInfo(backupZoneInfo);
            backupZoneInfo = null;
        } else {
            if (null != zoneInfo) {
                // Resumes the pending list of the current zone without rebuilding it.
                scheduleTmpAdGeneration();
            }
        }
        // The flag is set only after the branches above, so a post they request goes through only
        // if the flag was already set before start().
        setPlayableGettingFlag(true);
    }

    @Override
    public void pause() {
        logger.debug("Imt", "pause");
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void destroy() {
        logger.debug("Imt", "destroy");
    }

    /**
     * Each run handles at most one pending source and then returns. The next run is posted from a
     * load callback.
     */
    private Runnable tmpAdGenerator = new Runnable() {
        @Override
        public void run() {
            logger.debug("Imt", "TmpAD generation processing start");

            // Returns without clearing the playable-getting flag, so start() can resume the chain.
            if (needTaskStop()) {
                logger.debug("Imt", "it moved to the background so once it ended TmpAD generation task");
                return;
            } else {
                if (canAcquireHighPriorityAd()) {
                    logger.debug("Imt", "Since we already acquired a high priority AD, it ends. Since it is foreground, the load request flag is turned off");
                    GNSAdaptee playableAdaptee = findFirstPlayableAdaptee();
                    if (null != playableAdaptee) {
                        adapterDidReceiveAd(playableAdaptee);
                    }
                    return;
                }
            }

            logger.debug("Imt", "Number of unprocessed AD remaining " + rawSources.size());
            if (rawSources.size() > 0) {
                GNSZoneInfoSource source = rawSources.get(0);
                logger.debug("Imt", "Start TmpAD generation processing " + source.adnetworkName);
                // An adaptee that is already playable for this source is re-added to the workers
                // and reported at once, without a new load.
                GNSAdaptee adaptee = findPlayableAdaptee(source);
                if (adaptee != null) {
                    workerAdaptees.add(adaptee);
                    logger.debug("Imt", "Since it is already in playback standby AD, TmpAD is created there " + source.adnetworkName);
                    adapterDidReceiveAd(adaptee);
                    return;
                }
                // An existing worker for the same source is reused before a new adaptee is
                // created.
                adaptee = findWorkerAdaptee(source);
                if (adaptee == null) {
                    logger.debug("Imt", "Create TmpAD " + source.adnetworkName);
                    adaptee = createAdaptee(source);
                }
                if (adaptee != null) {
                    if (adaptee.canShow()) {
                        logger.debug("Imt", "There is already AD stock " + adaptee.getAdnetworkName());
                        adapterDidReceiveAd(adaptee);
                        return;
                    }
                    logger.debug("Imt", "preload start " + adaptee.getAdnetworkName());
                    // The run ends here, and the next step waits for a success or failure
                    // callback.
                    adaptee.preload();
                    return;
                }
                logger.debug("Imt", "Deletion from unprocessed AD because creation failed " + source.adnetworkName);
                // A source whose adaptee could not be built is removed so the next run does not
                // pick it again. The failure is reported as an init error if isSourceAvailable
                // holds, otherwise as an adapter version error, and didFailToLoadAdwithError
                // decides whether to continue.
                rawSources.remove(source);
                if (isSourceAvailable(source)) {
                    didFailToLoadAdwithError(new GNSException(source.adnetworkName, GNSException.ERR_ADNW_INIT_FAILED, null, source.asid));
                } else {
                    didFailToLoadAdwithError(new GNSException(source.adnetworkName, GNSException.ERR_SDK_ADAPTER_VERSION_COMPATIBILITY, null, source.asid));
                }
                return;
            }

            logger.debug("Imt", "TmpAD geneation processing end");
            // With no pending sources left, generation stops until new zone info or start() posts
            // the task again.
            setPlayableGettingFlag(false);
        }
    };

    /**
     * runOnUiThread runs the task at once when the caller is already on the UI thread, otherwise
     * it posts it. A success reported on the UI thread can therefore lead straight into the next
     * run inside the same call. Nothing happens while the flag is clear.
     */
    private void scheduleTmpAdGeneration() {
        logger.debug("Imt", "TmpAD preparation execution request");
        if (getPlayableGettingFlag()) {
            logger.debug("Imt", "TmpAD preparation execution");
            activity.runOnUiThread(tmpAdGenerator);
        }
    }

    private synchronized void updateZoneInfo(GNSZoneInfo zoneInfo) {
        // The comparison is by reference: passing the same object again is ignored and does not
        // rebuild the pending list.
        if (null != zoneInfo && this.zoneInfo != zoneInfo) {
            this.zoneInfo = zoneInfo;
            logger.debug("Imt", "ZoneInfo update");
            logger.debug("Imt", "ZoneInfo adSource count=" + this.zoneInfo.sources.size());

            // The pending list is rebuilt from the new zone before the task is requested.
            initRawAds();

            scheduleTmpAdGeneration();
        }
    }
}
