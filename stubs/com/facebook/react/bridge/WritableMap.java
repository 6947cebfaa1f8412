// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: a map that
// is handed to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {

    void putDouble(String key, double value);

    void putString(String key, String value);

    /** The map's entries, as JavaScript reads them. */
    HashMap<String, Object> toHashMap();
}
