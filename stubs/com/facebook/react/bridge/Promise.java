// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: the
// JavaScript promise that a method settles.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(Throwable throwable);
}
