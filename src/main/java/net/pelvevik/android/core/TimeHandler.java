package net.pelvevik.android.core;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The SDK's clock: the device's time corrected by the server clock's offset, which each API
 * response updates.
 */
public final class TimeHandler {

    /**
     * Milliseconds added to the device clock; zero, so the device's own time, until a response
     * with a date header arrives. Volatile so every thread reads the latest offset.
     */
    private volatile long offset = 0L;

    public long getCurrentTime() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * Keeps the offset of the server's clock from the response's date header (RFC 1123), taking the
     * server's time as half way through the request.
     *
     * @param header the date header, or null when the response has none
     * @param networkDelay the request's round trip in milliseconds
     */
    public void processAPITime(String header, long networkDelay) {
        if (header == null) {
            return;
        }
        try {
            long serverTime = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            // Example: header time 1,000,000 ms, round trip 400 ms and device clock 1,005,000 ms
            // give an offset of -4,800 ms. The header has whole seconds only, so the offset is
            // good to about a second.
            offset = serverTime + networkDelay / 2 - System.currentTimeMillis();
        } catch (DateTimeParseException e) {
            // a header that is no date leaves the offset as it was
        }
    }
}
