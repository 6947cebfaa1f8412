// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// reading a stream.
package com.alrirex.android.sdk._internal;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Reads the stream to its end, or at most limit bytes when the limit is not negative. */
    public static byte[] readBytes(InputStream in, int limit) throws IOException {
        return limit < 0 ? in.readAllBytes() : in.readNBytes(limit);
    }
}
