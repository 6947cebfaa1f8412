// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: a
// JavaScript function that a method calls back.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
