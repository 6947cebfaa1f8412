// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: the module
// through which native code emits events to JavaScript.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
