// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: a module
// that JavaScript calls, as the host finds it by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
