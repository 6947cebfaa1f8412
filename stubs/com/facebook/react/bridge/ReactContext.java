// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: the app's
// context, with the host's current activity and the JavaScript modules. The device event emitter
// keeps each event it emits, for the JavaScript side to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    private final List<Pair<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            (eventName, data) -> emittedEvents.add(Pair.create(eventName, data));
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host's side: the activity that is now in front, or null when none is. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        // Only the device event emitter is served in this stub, unlike React Native, which gives
        // any registered JavaScript module.
        if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + moduleInterface.getName());
        }
        return moduleInterface.cast(eventEmitter);
    }

    /** The JavaScript side: each event emitted so far, by name and data, in order. */
    public List<Pair<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }
}
