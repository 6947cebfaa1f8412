// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// the SDK's log, written to Android's.
package com.alrirex.android.sdk._internal;

import android.util.Log;

public final class Logger {

    public static final Logger instance = new Logger();

    private Logger() {
    }

    public void log(String tag, String message, Object... args) {
        Log.w(tag, args.length == 0 ? message : String.format(message, args));
    }
}
