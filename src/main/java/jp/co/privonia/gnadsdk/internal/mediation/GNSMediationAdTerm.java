package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * Class for managing ad acquisition period
 */
public class GNSMediationAdTerm {

    /**
     * Random value for acquiring
     */
    private static int randomNumber;

    /**
     * Method to get random numbers for advertising
     */
    public static int getRandomNumber() {

        return GNSMediationAdTerm.randomNumber;

    }

    /**
     * Method for generating random numbers for advertising
     */
    public static int generateRandomNumber() {

        // Math.random() is below 1, so the value lies in 0 to 99.
        GNSMediationAdTerm.randomNumber = (int)(Math.random() * 100);

        return GNSMediationAdTerm.randomNumber;

    }

    /**
     * Determination of playback limit count
     * @param context
     * @param zoneInfo
     */
    public static boolean isViewLimitReached(Context context, GNSZoneInfo zoneInfo) {

        // RewardVideo is counted under "video", which must match the zone type that
        // incrementStartCount is called with.
        String type = ((zoneInfo.zoneType == GNSZoneInfo.ZoneType.RewardVideo) ? "video" : zoneInfo.zoneType.toString());

        GNAdLogger logger = GNAdLogger.getInstance();
        // Minutes become milliseconds, for example 30 * 60 * 1000 = 1800000. The long cast is
        // applied before the multiply, so large minute values do not overflow int.
        logger.debug("Term", "View count " + GNSMediationAdStartCnt.getStartCount(context, type, (long) zoneInfo.resetIntervalMinutes * 60 * 1000));
        logger.debug("Term", "View limit count " + zoneInfo.viewLimitCount);
        logger.debug("Term", "Reset interval of playback limit (minutes) " + zoneInfo.resetIntervalMinutes);

        // A limit of 0 means no limit, and the count is not read at all.
        if(zoneInfo.viewLimitCount == 0) {

            // Infinitely playable
            return false;

        } else if(zoneInfo.viewLimitCount <= GNSMediationAdStartCnt.getStartCount(context, type, (long) zoneInfo.resetIntervalMinutes * 60 * 1000)) {

            // Playback of playback limit count
            return true;

        }

        return false;

    }

}
