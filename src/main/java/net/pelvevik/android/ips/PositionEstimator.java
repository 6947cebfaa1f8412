/*
 * Keeps the configured beacons by rfid, passes matching observations and headed steps into a
 * CWrapper, and builds Position objects from what the wrapper returns. The wrapper is configured
 * once in the constructor, with defaults for any missing threshold or count, and every call
 * reaches it through version1(). ObservationProcessor runs estimate on its executor, while
 * additions arrive on the caller's thread.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

final class PositionEstimator {
    private final Map<String, Beacon> beaconsByRfid = new HashMap<>();
    private final CWrapper wrapper;
    private final TimeHandler timeHandler;
    private static final double DEFAULT_RSSI_THRESHOLD = -40.0D;
    private static final int DEFAULT_MIN_BEACON_COUNT = 3;
    private static final int DEFAULT_MIN_OBSERVATION_COUNT = 12;
    private int counter = 0;

    public PositionEstimator(TimeHandler timeHandler, Double rssiThreshold, Integer minBeacons, Integer minObs) throws InitException {
        this.timeHandler = timeHandler;

        // Null arguments take the defaults: -40.0 threshold, 3 beacons, 12 observations.
        double threshold = rssiThreshold == null ? DEFAULT_RSSI_THRESHOLD : rssiThreshold;
        int beaconCount = minBeacons == null ? DEFAULT_MIN_BEACON_COUNT : minBeacons;
        int obsCount = minObs == null ? DEFAULT_MIN_OBSERVATION_COUNT : minObs;

        this.wrapper = new CWrapper(threshold, beaconCount, obsCount);
    }

    public Position estimate() {
        long processingStart = this.timeHandler.getCurrentTime();
        long estimationStart = SystemClock.elapsedRealtime();
        // The elapsedRealtime readings around this call give its duration in milliseconds, which
        // is stored in the position.
        this.wrapper.d(this.wrapper.version1(), processingStart);
        long estimationEnd = SystemClock.elapsedRealtime();
        String surfaceId = this.wrapper.h(this.wrapper.version1());
        int floor = this.wrapper.i(this.wrapper.version1());
        // No position is built when the surface id equals the decoded constant, ignoring case, or
        // when the floor is 0.
        if (!ObservationProcessor.decrypt("").equalsIgnoreCase(surfaceId) && floor != 0) {
            // The counter value goes into the position before incrementing, so it runs 0, 1, 2 and
            // wraps to 0 after Integer.MAX_VALUE.
            Position position = new Position(processingStart, this.wrapper.e(this.wrapper.version1()), this.wrapper.f(this.wrapper.version1()), surfaceId, floor, estimationEnd - estimationStart, this.counter, StringDecoder.decrypt(""));
            this.incrementCounter();
            return position;
        }
        return null;
    }

    public boolean addBeaconObservation(BluetoothObservation o) {
        Beacon b = this.beaconsByRfid.get(o.getObservedId());

        // Observations of ids missing from beaconsByRfid are dropped and reported as false; before
        // setBeacons this covers every id.
        if (b != null) {
            this.wrapper.b(this.wrapper.version1(), b.getEncryptedString(), b.getPreEncryptedValueLength(), o.getObservationTimestamp(), o.getRssi());
            return true;
        } else {
            return false;
        }
    }

    public void addStep(Step s) {
        // Steps without a heading are dropped.
        if (s.getHeading() != null) {
            this.wrapper.c(this.wrapper.version1(), s.getObservationTimestamp(), s.getHeading());
        }

    }

    public void setBeacons(Beacons beacons) {
        // Replaces the whole set, and a repeated rfid keeps the last beacon.
        this.beaconsByRfid.clear();
        for (Beacon b : beacons.getBeaconList()) {
            this.beaconsByRfid.put(b.getRfid(), b);
        }

    }

    private void incrementCounter() {
        if (this.counter == Integer.MAX_VALUE) {
            this.counter = 0;
        } else {
            ++this.counter;
        }

    }

    /**
     * IPSModule.stop calls this and then discards the estimator; the next start builds a new one.
     */
    public void stop() {
        this.wrapper.g(this.wrapper.version1());
    }
}
