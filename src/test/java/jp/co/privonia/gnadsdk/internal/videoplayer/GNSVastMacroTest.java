/*
 * Plain JUnit tests of GNSVastMacro: SDK error codes map to VAST error codes, and the content
 * playhead and timestamp macros are formatted and URL-encoded.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GNSVastMacroTest {

    @Test
    public void errorCodesBecomeVastCodes() {
        assertEquals("e?c=200", GNSVastMacro.replaceErrorCode("e?c=[ERRORCODE]", 20001));
        assertEquals("e?c=402", GNSVastMacro.replaceErrorCode("e?c=[ERRORCODE]", 21001));
        assertEquals("e?c=403", GNSVastMacro.replaceErrorCode("e?c=[ERRORCODE]", 21011));
        assertEquals("e?c=900", GNSVastMacro.replaceErrorCode("e?c=[ERRORCODE]", 10511));
    }

    @Test
    public void playheadAndTimestampAreFormattedAndEncodedOnce() {
        // 3723004 ms is 1 h 2 min 3 s 4 ms, giving 01:02:03.004 with its colons encoded. Only the
        // first of the two macros is replaced.
        assertEquals("p=01%3A02%3A03.004&q=[CONTENTPLAYHEAD]",
                GNSVastMacro.replaceContentPlayhead("p=[CONTENTPLAYHEAD]&q=[CONTENTPLAYHEAD]", 3723004));
        // The timestamp has a date, a time with milliseconds and a UTC offset, with its colons and
        // plus sign percent-encoded.
        assertTrue(GNSVastMacro.replaceTimestamp("t=[TIMESTAMP]")
                .matches("t=\\d{4}-\\d\\d-\\d\\dT\\d\\d%3A\\d\\d%3A\\d\\d\\.\\d{3}(%2B|-)\\d\\d%3A\\d\\d"));
    }
}
