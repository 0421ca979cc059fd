package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNSException;

/**
 * Base class for ad mediators
 */
public abstract class GNSMediatorAbstract {

    /**
     * Log output class
     */
    protected GNAdLogger logger;

    /**
     * Main Activity
     */
    protected Activity activity;

    /**
     * Site ID
     */
    protected String siteId;

    /**
     * Zone ID
     */
    protected String adUnitId;

    /**
     * List of ad source information (priority High)
     */
    protected GNSZoneInfo zoneInfo;

    /**
     * List of ad source information (priority Low)
     */
    protected GNSZoneInfo backupZoneInfo;

    /**
     * GNSAdMediator class that called Mediator
     */
    protected GNSAdMediator adMediator;

    /**
     * Acquired ad source list
     */
    protected ArrayList<GNSAdaptee> workerAdaptees;

    /**
     * Unprocessed ad source list
     */
    protected ArrayList<GNSZoneInfoSource> rawSources;

    /**
     * List of ad sources that were able to acquire or receive ad and can be displayed
     */
    protected LinkedList<GNSAdaptee> playableAdaptees;

    /**
     * adaptee listener
     */
    protected GNSAdaptee.GNSAdapteeListener adapterWorkerListener;

    /**
     * Ads load flag
     */
    protected boolean loadNoticeRequired;

    /**
     * Play standby Ad acquisition processing flag
     */
    protected boolean playableGettingFlag = false;

    /**
     * Read unprocessed ad source list
     */
    protected void initRawAds() {
        // With no zoneInfo, rawSources keeps whatever it already held.
        if(this.zoneInfo != null) {

            this.logger.debug("Abst", "Initialize raw Ad");

            // Clear unprocessed advertisement source
            this.rawSources.clear();

            // Divide list of priority High ad source in object
            for(GNSZoneInfoSource source : this.zoneInfo.sources ) {

                // Add unprocessed ad source list of object
                this.rawSources.add(source);

            }

        }
    }

    /**
     * Get playback standby ad from ad source information
     *
     * @param source GNSZoneInfoSource
     *
     * @return Playback standby ad, or null
     */
    protected GNSAdaptee findPlayableAdaptee(GNSZoneInfoSource source) {

        // Any exception while scanning is logged and treated as not found, so callers only ever
        // see an adaptee or null.
        try {

            // Iterate from list of playback standby ad
            for(GNSAdaptee adaptee: playableAdaptees) {

                // If ad source information matches
                if(adaptee.mAsid.equals(source.asid)) {

                    return adaptee;

                }

            }

        } catch(Exception e) {

            this.logger.debug_e("Abst", "findPlayableList");
            this.logger.debug_e("Abst", e.getMessage());

        }

        return null;

    }

    /**
     * Get the acquired ad from the ad source information
     *
     * @param source GNSZoneInfoSource
     *
     * @return Ad acquired (not displayable)
     */
    protected GNSAdaptee findWorkerAdaptee(GNSZoneInfoSource source) {

        try {

            // The lookup uses an exact asid match, unlike the contains match in processByAsid.
            for(GNSAdaptee adaptee: workerAdaptees) {

                // If ad source information matches
                if(adaptee.mAsid.equals(source.asid)) {

                    return adaptee;

                }

            }

        } catch(Exception e) {

            this.logger.debug_e("Abst", "findWorkerList");
            this.logger.debug_e("Abst", e.getMessage());

        }

        return null;

    }

    /**
     * Display the status of the playback standby ad list
     */
    protected void logPlayableStatus() {
        // Building the status string is skipped unless the logger priority is 3 or lower.
        if(this.logger.getPriority() > 3) {

            return;

        }

        String msgp = "";

        // Priority High
        for(GNSZoneInfoSource source1 : this.zoneInfo.sources) {

            if(source1 == null) {

                // A null source ends the scan, so later sources are left out of the log.
                break;

            }

            msgp += source1.adnetworkName;

            boolean flag = false;

            // Playback standby ad
            for(GNSAdaptee adaptee: this.playableAdaptees) {

                if(adaptee == null) {

                    break;

                }

                if(source1.asid.equals(adaptee.mAsid)) {

                    flag = true;

                    break;

                }

            }

            if(flag) {

                // Has become playback advertisement
                msgp += "(o),";

            } else {

                // Not yet played advertising
                msgp += "(x),";
            }
        }

        this.logger.debug("Abst", "Play standby Ad(" + this.playableAdaptees.size() + ") priority High " + msgp + " priority Low");

    }

    /**
     * This hook is called after the ad lists change and does nothing unless a subclass overrides
     * it.
     */
    protected void onAdListChanged() {

    }

    /**
     * Display the status of the list of acquired ads
     */
    protected void logWorkerStatus() {
        // Same priority gate as logPlayableStatus.
        if(this.logger.getPriority() > 3) {

            return;

        }

        String msgp = "";

        // Priority High
        for(GNSZoneInfoSource source1 : this.zoneInfo.sources) {

            if(source1 == null) {

                break;

            }

            msgp += source1.adnetworkName;

            boolean flag = false;

            // Worker ad
            for(GNSAdaptee adaptee: this.workerAdaptees) {

                if(adaptee == null) {

                    break;

                }

                if(source1.asid.equals(adaptee.mAsid)) {

                    flag = true;

                    break;

                }

            }

            if(flag) {

                // Has become Worker ad
                msgp += "(o),";

            } else {

                // Not yet Worker advertisement
                msgp += "(x),";
            }

        }

        this.logger.debug("Abst", "TmpAD(" + this.workerAdaptees.size() + ") priority High " + msgp + " priority Low");

    }

    /**
     * Is multiple requests unnecessary?
     */
    protected boolean needTaskStop() {

        if( this.adMediator == null ) {

            this.logger.debug("Abst", "needTaskStop() mGNSVideoMediator does not exist.");

        }

        // A missing mediator is treated the same as a request to stop.
        if(this.adMediator == null || this.adMediator.needTaskStop()) {

            // Already moved to the background
            return true;

        }

        return false;

    }

    /**
     * Get state of playable_ads process flag
     */
    protected boolean getPlayableGettingFlag() {

        this.logger.debug("Abst", "Play standby Ad acquisition processing flag " + playableGettingFlag);

        return this.playableGettingFlag;

    }

    /**
     * Set playable_ads process flag status
     */
    protected void setPlayableGettingFlag(boolean set) {

        this.logger.debug("Abst", "Play standby Ad acquisition processing flag set " + set);

        this.playableGettingFlag = set;

    }

    /**
     * Stop mediate processing
     */
    protected void stop() {

        this.logger.debug("Abst", "stop");

        // adMediator must not be null here, because this call has no null check.
        if (this.adMediator.isLoadRequested()) {

            this.logger.debug("Abst", "******Move to background during load request******");
            this.adMediator.setBackground(true);

            this.logger.debug("Abst", "Since the load request flag is on, it is determined whether to continue processing in the background");

            // The load request flag is kept only while a success notice is still owed.
            if (!this.loadNoticeRequired) {

                this.logger.debug("Abst", "Success notification has been done so load in progress flag off");
                this.adMediator.setLoadRequested(false);

            } else {

                this.logger.debug("Abst", "As the success notice is notified, the load request flag remains on");

            }

        } else {

            this.logger.debug("Abst", "moved to the background but not in the load request");

        }

    }

    /**
     *Get head Playable_ad from ad source information list priority High
     */
    protected GNSAdaptee findFirstPlayableAdaptee() {

        // Priority High
        for(GNSZoneInfoSource source1 : this.zoneInfo.sources) {

            // A null source ends the search, so an adaptee for a later source is not returned.
            if(source1 == null) {

                break;

            }

            // Playback standby ad
            for(GNSAdaptee adaptee: this.playableAdaptees) {

                if(adaptee == null) {

                    break;

                }

                // The result follows zoneInfo source order, not the order in which ads were added
                // to playableAdaptees.
                if(source1.asid.equals(adaptee.mAsid)) {

                    return adaptee;

                }

            }

        }

        return null;

    }

    /**
     * Is it possible to get ads with high priority?
     */
    protected boolean canAcquireHighPriorityAd() {

        this.logger.debug("Abst", "Acquisition judgment of Ad with high priority");

        // If there is no playback standby ad at all, load processing is about to start
        if(this.playableAdaptees.size() == 0) {

            this.logger.debug("Abst", "There is no playback standby Ad yet");

            return false;

        }

        // There are playback standby ads but there are higher priority raw source
        if(this.playableAdaptees.size() > 0 && this.rawSources.size() > 0) {

            GNSZoneInfoSource raw_source = null;

            // Raw source at top Priority
            raw_source = this.rawSources.get(0);

            // Head ad of ad source of priority High
            GNSAdaptee adaptee = this.findFirstPlayableAdaptee();

            // Head ad and raw source at top Priority
            if(raw_source != null && adaptee != null) {

                // Walking the sources in priority order, whichever comes first decides the result:
                // the current head playable ad or the next raw source.
                this.logger.debug("Abst", "Next untreated Ad " + raw_source.adnetworkName);

                // Iterate on priority High list
                for(GNSZoneInfoSource source: this.zoneInfo.sources) {

                    // Processing ad (ad in front position)
                    if(source.asid.equals(adaptee.mAsid)) {

                        logPlayableStatus();

                        // Can be replaced with more priority ads
                        return true;

                    }

                    // Unprocessed ad
                    if(source.asid.contains(raw_source.asid)) {

                        // contains, not equals, is used here against the raw source asid.
                        logPlayableStatus();

                        // Unreplaceable with higher priority ads
                        return false;

                    }

                }

            }

        }

        // There is a playback standby ad, and there is no raw source
        if(this.playableAdaptees.size() > 0 && this.rawSources.size() == 0) {

            this.logger.debug("Abst", "Because there is no unprocessed AD, AD with high priority can be obtained");

            return true;

        }

        logger.debug("Abst", "can not acquire a high priority AD");

        return false;

    }

    /**
     * Create an ad object and execute
     *
     * @param source ad source information
     *
     * @return ad object
     */
    protected GNSAdaptee createAdaptee(GNSZoneInfoSource source) {

        // add an adaptee
        GNSAdaptee adaptee = GNSAdaptee.create(source);

        // The stop check runs only after create succeeds, so a stopped mediator still calls create
        // but nothing is started or listed.
        if(adaptee != null && adaptee.isEnable()) {

            // If it moved to the background or if multiple load requests are made, it will not be executed.
            if(this.needTaskStop()) {

                // Returning null here looks the same to the caller as a failed create.
                return null;

            }

            // Set GNSAdapteeListener
            adaptee.setAdapterWorkerListener(this.adapterWorkerListener);

            // Ad initialization
            adaptee.setUp(this.activity, this.siteId, this.zoneInfo, source, this.adUnitId, this.adMediator);

            // Start Ad
            adaptee.start();

            // Resume Ad
            adaptee.resume(this.activity);

            // Add to worker ad list
            this.workerAdaptees.add(adaptee);

            this.logger.debug("Abst", "TmpAd generation " + source.adnetworkName);

            return adaptee;

        } else {

            this.logger.debug("Abst", "TmpAd generation failure " + source.adnetworkName);

            if(adaptee == null) {

                this.logger.debug("Abst", "TmpAd is null " + source.adnetworkName);

            } else if(!adaptee.isEnable()) {

                this.logger.debug("Abst", "TmpAd is Empty " + source.adnetworkName);

            }

        }

        return null;

    }

    /**
     * Get ad from ad source information
     *
     * @param source_asid AdsouceId
     * @return Successful on/off
     */
    private boolean processByAsid(String source_asid) {

        // Only the first raw source with this asid is handled, because each branch returns.
        for(GNSZoneInfoSource tmp : this.rawSources) {

            if(tmp == null) {

                continue;

            } else if(tmp.asid.equals(source_asid)) {

                // check whether in list.
                GNSAdaptee worker = null;
                for(GNSAdaptee wl: this.workerAdaptees) {

                    if(wl == null) {

                        continue;

                    }

                    // Were temp ads acquired?(contains compared side is a wild card problem occurs)
                    if(wl.mAsid.contains(source_asid)) {

                        // The match is by substring, so a worker asid that contains source_asid is
                        // accepted.
                        worker = wl;

                        break;

                    }

                }

                // If already acquired
                if(worker != null) {

                    // If it cannot be shown
                    if(!worker.canShow()) {

                        this.logger.debug("Abst", "by AdsourceId. Since it could not be processed, it was deleted from raw AD " + tmp.adnetworkName + " " + tmp.asid);
                        // Both removals happen inside the for-each over rawSources; the return
                        // right after ends the loop before it moves on.
                        this.rawSources.remove(tmp);
                        this.logger.debug("Abst", "by AdsourceId. Deleted from TmpAD because it could not be processed " + worker.getAdnetworkName() + " " + worker.mAsid);
                        this.workerAdaptees.remove(worker);

                        onAdListChanged();

                        // print temp/playable ads
                        logWorkerStatus();

                        // true means a failed source was removed from both lists.
                        return true;

                    } else {

                        this.logger.debug("Abst", "by AdsourceId. There was no inventory callback but stocked (remedy measures) " + tmp.adnetworkName + " " + tmp.asid);

                        // Execute acquisition success callback
                        adapterDidReceiveAd(worker);

                        // The worker can show even though no success callback came, so it is
                        // handed to adapterDidReceiveAd.
                        return false;

                    }

                }

            }
        }

        return false;

    }

    protected abstract void adapterDidReceiveAd(GNSAdaptee adaptee);

    /**
     * Checks whether the version stored for the source's zone type is new enough.
     *
     * @param source Ad source
     * @return OK is true
     */
    protected boolean isSourceAvailable(GNSZoneInfoSource source) {

        if(source.zoneType == GNSZoneInfo.ZoneType.RewardVideo) {

            // The version is compared part by part as numbers, so "6.10.0" is newer than "6.4.2". A
            // missing ("") or non-numeric part counts as 0.
            String sdkVersion = GNSPrefUtil.getString(activity, GNSZoneInfo.ZoneType.RewardVideo.toString());
            String[] parts = sdkVersion.split("\\.");
            int[] required = {6, 4, 2};
            for (int i = 0; i < required.length; i++) {
                int part = (i < parts.length && parts[i].matches("\\d{1,9}")) ? Integer.parseInt(parts[i]) : 0;
                if (part != required[i]) {
                    return part > required[i];
                }
            }
            return true;

        } else if(source.zoneType == GNSZoneInfo.ZoneType.FullscreenInterstitial) {

            // The value read here is ignored, so FullscreenInterstitial sources always pass.
            GNSPrefUtil.getString(activity, GNSZoneInfo.ZoneType.FullscreenInterstitial.toString());

        }

        return true;

    }

    /**
     * Add playback ad
     *
     * @param adaptee ad added to list
     */
    protected void addPlayableAdaptee(GNSAdaptee adaptee) {

        this.logger.debug("Abst", "Play standby AD addition processing " + adaptee.getAdnetworkName());

        onAdListChanged();

        // display ad status
        logWorkerStatus();
        logPlayableStatus();

        try {

            // If you can play
            if(adaptee.canShow()) {

                // It has been added to playback standby ad
                boolean added = false;
                // A new adaptee is taken as a duplicate when its asid contains an asid already in
                // the list.
                for(GNSAdaptee tmp : this.playableAdaptees) {

                    // Equal since contains is true (Because adaptee can be enclosed by wildcard)
                    if(adaptee.mAsid.contains(tmp.mAsid)) {

                        added = true;

                    }

                }

                if(added == false) {

                    // Add playback ad
                    this.playableAdaptees.add(adaptee);

                } else {

                    this.logger.debug("Abst", "Do not add to playback standby AD because it has already been added " + adaptee.getAdnetworkName());

                }

            }

            // Delete from unprocessed ads
            for(GNSZoneInfoSource tmp : this.rawSources) {

                if(tmp == null) {

                    continue;

                } else if(adaptee.mAsid.equals(tmp.asid)) {

                    this.logger.debug("Abst", "Since it has been processed, it is deleted from raw AD " + tmp.asid + ": " + tmp.adnetworkName);
                    // Removing from rawSources during the for-each is allowed only because the
                    // loop breaks right after.
                    this.rawSources.remove(tmp);

                    break;

                }

            }

            this.logger.debug("Abst", "Load notice required:" + loadNoticeRequired);

            onAdListChanged();

            // display ad status
            logWorkerStatus();
            logPlayableStatus();

            // If a load notice is required and a playable ad exists
            if(loadNoticeRequired && (this.playableAdaptees.size() >= 1)) {

                // If it moved to the background or if multiple load requests are made, it will not notify you of success.
                if(this.needTaskStop()) {

                    this.logger.debug("Abst", "In the background do not notify you even if the video advertisement load succeeded\u3002");

                } else {

                    // Notify that the ad load succeeded
                    this.adMediator.notifyStatus(GNSAdMediator.MediatorNotifyStatus.SUCCESS, new GNSException(GNSException.ADNETWORK_PRIVONIA, 0));

                }

            }

        } catch(Exception e) {

            this.logger.debug_e("Abst", "Play wait AD addition processing error");
            this.logger.debug_e("Abst", e.getMessage());

        }

        this.logger.debug("Abst", "Playback standby After AD addition processing");

        onAdListChanged();

        // display ad status
        logWorkerStatus();
        logPlayableStatus();

    }

    /**
     * Get ads from ad network name
     *
     * @param adnetwork_name Adnetwork name
     * @return Successful on/off
     */
    private boolean processByAdnetworkName(String adnetwork_name) {

        for(GNSZoneInfoSource tmp : this.rawSources) {

            if(tmp == null) {

                continue;

            } else if(tmp.adnetworkName.equals(adnetwork_name)) {

                // check whether in list
                GNSAdaptee worker = null;
                for(GNSAdaptee wl: this.workerAdaptees) {

                    if(wl == null) {

                        continue;

                    }

                    // Is it necessary to check only the adnetwork name? What happens if you fail twice at ADX, for example
                    if(wl.getAdnetworkName().contains(adnetwork_name)) {

                        worker = wl;

                        break;

                    }

                }

                // If already acquired
                if(worker != null) {

                    // If it cannot be shown
                    if(!worker.canShow()) {

                        this.logger.debug("Abst", "Since it could not be processed, it was deleted from raw AD " + tmp.adnetworkName + " " + tmp.asid);

                        this.rawSources.remove(tmp);
                        this.logger.debug("Abst", "Deleted from TmpAD because it could not be processed " + worker.getAdnetworkName());
                        this.workerAdaptees.remove(worker);

                        onAdListChanged();

                        // Display the status of the temp / play list
                        logWorkerStatus();

                        return true;

                    } else {

                        this.logger.debug("Abst", "There was no inventory callback but stocked (remedy measures) " + tmp.adnetworkName + " " + tmp.asid);

                        // Execute acquisition success callback
                        adapterDidReceiveAd(worker);

                        return false;

                    }

                }

            }
        }

        return false;

    }

    /**
     * Processing in case of failure of ad acquisition
     *
     * @param e Exception information
     */
    protected void onLoadAdWithError(GNSException e) {

        this.logger.debug("Abst", "loadAdWithError " + e.getAdnetworkName() + " asid=" + e.getAdsourceId());

        onAdListChanged();

        // display ad status
        logWorkerStatus();
        logPlayableStatus();

        // Delete from unprocessed ads
        try {

            // An empty ad source id falls back to matching by ad network name.
            if (!e.getAdsourceId().equals("")) {

                // Getting the ad source id and processing it
                this.processByAsid(e.getAdsourceId());

            } else {

                // Because there is no ad source id, get the ad network name
                this.processByAdnetworkName(e.getAdnetworkName());

            }

        } catch(Exception exception) {

            this.logger.debug_e("Abst", "Unprocessed AD & TmpAD deletion error");
            this.logger.debug_e("Abst", exception.getMessage());

        }

        // raw counts workers still in INIT, and playable counts workers in EXISTS. Other statuses
        // are counted in neither.
        int raw = 0;
        int playable = 0;

        // A null entry in workerAdaptees would throw here, outside the try.
        for(GNSAdaptee tmp : this.workerAdaptees) {

            GNSAdaptee.GNSAdapteeStatus status = tmp.getStatus();

            if(status == GNSAdaptee.GNSAdapteeStatus.INIT) {

                raw++;

            } else if(status == GNSAdaptee.GNSAdapteeStatus.EXISTS) {

                playable++;

            }

        }

        this.logger.debug("Abst", "Number of raw ADNWs in TmpAD=" + raw);
        this.logger.debug("Abst", "Number of reproducible ADNWs in TmpAD=" + playable);

        onAdListChanged();

        logWorkerStatus();

        // If there is no advertisement of tmp and workers.
        if(raw == 0 && playable == 0) {

            // If there are no more advertising sources.
            if(rawSources.size() == 0) {

                // If it moved to the background or if multiple load requests are made, it will not notify the error.
                if(this.needTaskStop()) {

                    this.logger.debug("Abst", "We do not notify you even if video ad loading fails in the background\u3002");

                } else {

                    // Error transmission
                    this.adMediator.notifyStatus(GNSAdMediator.MediatorNotifyStatus.FAIL, e);

                    // Turn off the load request flag
                    this.logger.debug("Abst", "Load request in progress flag off");
                    // The load request flag is cleared only after the failure is reported, and
                    // only while not stopped.
                    this.adMediator.setLoadRequested(false);

                }

                // Playback standby processing flag return
                setPlayableGettingFlag(false);

            }

        }

    }

}
