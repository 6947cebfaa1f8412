// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// the checks of a header's name and value, and the names and values a request is built with.
package com.alrirex.android.sdk._internal;

import java.util.ArrayList;
import java.util.List;

public final class Headers {

    private Headers() {
    }

    /** Throws IllegalArgumentException on a name that a header cannot have. */
    public static void checkName(String name) {
        okhttp3.Headers.of(name, "");
    }

    /** Throws IllegalArgumentException on a value that the named header cannot have. */
    public static void checkValue(String value, String name) {
        okhttp3.Headers.of(name, value);
    }

    public static final class Builder {
        /** Each header's name followed by its value. */
        public final List<String> namesAndValues = new ArrayList<>();
    }
}
