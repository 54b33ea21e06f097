/*
 * Checks that IsoDateFormat formats and parses in UTC with a trailing Z even while the default
 * zone is on summer time.
 */
package com.welnemex.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class IsoDateFormatTest {

    @Test
    public void utcTimesInASummerTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so the finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            IsoDateFormat format = new IsoDateFormat();
            Date noon = new Date(1782907200000L); // 2026-07-01T12:00:00Z
            assertEquals("2026-07-01T12:00:00Z", format.format(noon));
            assertEquals(noon, format.parse("2026-07-01T12:00:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
