/*
 * Static helpers that fill VAST URL macros: the has methods check whether a placeholder appears,
 * and the replace methods put a value in place of its first occurrence. The values are an in-view
 * ratio, the current local time in ISO 8601 form with a colon in the zone offset, a playhead in
 * milliseconds formatted as HH:MM:SS.mmm, and a VAST error number from GNSVastErrorCode. Each
 * replace returns the URL unchanged when its placeholder is absent.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * VASTマクロクラス
 *
 */
public class GNSVastMacro {

    public static String replaceInviewRatio(String url, float inviewRatio) {
        try {
            // The value goes in as written, with three decimals and a point in every locale:
            // 0.5f becomes "0.500".
            String percentage = String.format(Locale.US, "%.3f", inviewRatio);
            // replaceFirst takes a regex, so the dollar sign and braces are escaped; a second
            // occurrence is left unfilled.
            url = url.replaceFirst(
                    "\\$\\{inview_ratio\\}",
                    URLEncoder.encode(percentage, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static boolean hasErrorCode(String url) {
        String regex = "[ERRORCODE]";
        // indexOf matches text literally, so the brackets here need no escaping, unlike in the
        // replace methods.
        if (url.indexOf(regex) == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean hasInviewRatio(String url) {
        String regex = "${inview_ratio}";
        if (url.indexOf(regex) == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean hasTimestamp(String url) {
        String regex = "[TIMESTAMP]";
        if (url.indexOf(regex) == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static String replaceTimestamp(String url) {
        Date now = new Date();

        // Uses the default locale and time zone; the Z pattern letter gives an offset such as
        // +0900.
        String nowTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(now);

        // The full pattern gives 28 characters, 23 for the date and time and 5 for the offset, so
        // +0900 becomes +09:00. Shorter output is left as it is. URL encoding then turns the
        // colons into %3A and the plus sign into %2B.
        if (nowTimestamp.length() >= 28) {
            nowTimestamp = nowTimestamp.substring(0, 26) + ":" + nowTimestamp.substring(26, 28);
        }

        try {
            url = url.replaceFirst(
                    "\\[TIMESTAMP\\]",
                    URLEncoder.encode(nowTimestamp, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String replaceErrorCode(String url, int errorCode) {

        // The value is digits only, so it goes in without URL encoding; an unknown internal code
        // becomes 900.
        url = url.replaceFirst(
                "\\[ERRORCODE\\]",
                String.valueOf(GNSVastErrorCode
                        .toVastCode(errorCode)));
        return url;
    }

    public static boolean hasContentPlayhead(String url) {
        String regex = "[CONTENTPLAYHEAD]";
        if (url.indexOf(regex) == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static String replaceContentPlayhead(String url, int timerCounter) {
        try {
            String timerCountStr = formatPlayhead(timerCounter);
            url = url.replaceFirst(
                    "\\[CONTENTPLAYHEAD\\]",
                    URLEncoder.encode(timerCountStr, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    private static String formatPlayhead(int timerCounter) {
        // "HH:MM:SS.mmm"
        long hour = (timerCounter / 3600000) % 24; // hour
        long minute = (timerCounter / 60000) % 60; // minute
        long second = (timerCounter / 1000) % 60; // second
        long m = timerCounter % 1000; // millisecond
        return String.format("%02d:%02d:%02d.%03d", hour, minute, second, m);
    }
}
