/*
 * Checks that processAPITime keeps an offset taken from an RFC 1123 server date. A date an hour
 * ahead, with 2000 as the second argument, yields a clock 3 601 000 ms ahead, within 2 s. An
 * unparsable or null date afterwards leaves that offset in place.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class TimeHandlerTest {

    @Test
    public void keepsTheServerClocksOffset() {
        TimeHandler timeHandler = new TimeHandler();
        String anHourAhead = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));

        timeHandler.processAPITime(anHourAhead, 2000);
        assertEquals(System.currentTimeMillis() + 3_601_000, timeHandler.getCurrentTime(), 2000);

        timeHandler.processAPITime("not a date", 0);
        timeHandler.processAPITime(null, 0);
        assertEquals(System.currentTimeMillis() + 3_601_000, timeHandler.getCurrentTime(), 2000);
    }
}
