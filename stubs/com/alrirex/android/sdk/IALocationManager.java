// Stand-in for the AlriRex positioning SDK, a positioning service that is not served here: it
// reports the service available when updates are requested, and reports a location given with
// setLocation back to the listeners as the current one (on the locked floor while one is locked).
// Nothing is reported to a removed listener or after destroy. Each manager has its own trace id.
package com.alrirex.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IALocationManager {

    public static final int STATUS_OUT_OF_SERVICE = 0;
    public static final int STATUS_TEMPORARILY_UNAVAILABLE = 1;
    public static final int STATUS_AVAILABLE = 2;
    public static final int STATUS_LIMITED = 10;

    private final List<IALocationListener> listeners = new CopyOnWriteArrayList<>();
    private final ExtraInfo extraInfo = new ExtraInfo(UUID.randomUUID().toString());
    private Integer lockedFloor;
    private boolean destroyed;

    private IALocationManager() {
    }

    public static IALocationManager create(Context context, Bundle extras) {
        return new IALocationManager();
    }

    /** Indoor and outdoor positioning are one here: the lock changes nothing. */
    public void lockIndoors(boolean lock) {
    }

    public boolean requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        if (destroyed) {
            return false;
        }
        listeners.add(listener);
        listener.onStatusChanged(null, STATUS_AVAILABLE, null);
        return true;
    }

    public boolean removeLocationUpdates(IALocationListener listener) {
        return listeners.remove(listener);
    }

    public void setLocation(IALocation location) {
        if (destroyed) {
            return;
        }
        IALocation current = lockedFloor == null ? location : location.onFloor(lockedFloor);
        for (IALocationListener listener : listeners) {
            listener.onLocationChanged(current);
        }
    }

    public void lockFloor(int floor) {
        lockedFloor = floor;
    }

    public void unlockFloor() {
        lockedFloor = null;
    }

    public void destroy() {
        destroyed = true;
        listeners.clear();
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public static final class ExtraInfo {
        public final String traceId;

        ExtraInfo(String traceId) {
            this.traceId = traceId;
        }
    }
}
