package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;

/**
 * Class for managing the number of starts of advertisement
 */
public class GNSMediationAdStartCnt {

    /**
     * Default constructor
     */
    private GNSMediationAdStartCnt() {}

    /**
     * Add 1 to number of advertising activations
     * @param context Context
     * @param zoneType Zone type
     * @param reset_millis Reset interval (milli seconds)
     */
    public static void incrementStartCount(Context context, String zoneType, long reset_millis){

        // Both keys share the zoneType prefix, so each zone type keeps its own count and window
        // start.
        String key_first = zoneType + "_start_cnt_first_unixtime";
        String key_cnt = zoneType + "_start_cnt";

        long first_milliseconds = 0;

        // A reset interval of zero or less turns the window off, and the count only ever grows.
        if(reset_millis > 0) {

            // Get unixtime when counting the number of starts for the first time
            first_milliseconds = GNSPrefUtil.getLong(context, key_first, 0L);

            // First time after resetting interval or first number of starts (when counting the number of starts for the first time, the value is 0)
            if(first_milliseconds + reset_millis < System.currentTimeMillis()) {

                // A stored start of 0 always falls before now minus the interval, so the first
                // call opens a window and counts 1. For example, with a 60000 ms interval the
                // count restarts once more than a minute has passed since the stored start.
                GNSPrefUtil.putLong(context, key_first, System.currentTimeMillis());
                GNSPrefUtil.putInt(context, key_cnt, 1);
                return;

            }

        }

        GNSPrefUtil.putInt(context, key_cnt, GNSPrefUtil.getInt(context, key_cnt, 0) + 1);

    }

    /**
     * Get the number of starts of advertisement
     * @param context Context
     * @param zoneType Zone type
     * @param reset_millis Reset interval (milli seconds)
     */
    public static int getStartCount(Context context, String zoneType, long reset_millis) {

        // These keys must match the ones built in incrementStartCount, or the two methods read
        // different counters.
        String key_first = zoneType + "_start_cnt_first_unixtime";
        String key_cnt = zoneType + "_start_cnt";

        long first_milliseconds = 0;

        if(reset_millis > 0) {

            // Get unixtime when counting the number of starts for the first time
            first_milliseconds = GNSPrefUtil.getLong(context, key_first, 0L);

            // First time after resetting interval or first number of starts (when counting the number of starts for the first time, the value is 0)
            if(first_milliseconds  + reset_millis < System.currentTimeMillis()){

                // always 0 time.
                return 0;

            }

        }

        // A stale count is reported as 0 but not cleared here; only incrementStartCount resets it.
        return GNSPrefUtil.getInt(context, key_cnt, 0);

    }

}
