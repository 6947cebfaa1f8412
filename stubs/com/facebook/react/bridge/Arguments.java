// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: makes the
// maps that are handed to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        HashMap<String, Object> entries = new HashMap<>();
        return new WritableMap() {
            @Override
            public void putDouble(String key, double value) {
                entries.put(key, value);
            }

            @Override
            public void putString(String key, String value) {
                entries.put(key, value);
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(entries);
            }

            @Override
            public String toString() {
                return entries.toString();
            }
        };
    }
}
