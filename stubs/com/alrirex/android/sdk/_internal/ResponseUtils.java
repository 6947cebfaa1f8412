// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// closing a response's source.
package com.alrirex.android.sdk._internal;

import java.io.Closeable;
import java.io.IOException;

public final class ResponseUtils {

    private ResponseUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing is best effort
        }
    }
}
