/*
 * Takes each BLE observation and step, optionally forwards it raw to Core, and drops ones that
 * arrive too far out of order. The rest go to PositionEstimator. At most one estimate per second
 * is scheduled, on a single-thread executor. Each result gets its floor from the surface map, plus
 * latitude and longitude for surfaces that ask for it, before going to Core. Raw forwarding is on
 * by default and set by applySettings.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.core.modules.Surfaces;

public final class ObservationProcessor {

    private long lastObservationTimestamp;
    private long lastStepTimestamp;

    private final Core core;
    private final PositionEstimator estimator;
    private final TimeHandler timeHandler;
    private final AppDatabaseWrapper databaseWrapper;

    /**
     * Rebuilt by setSurfaces; read on the executor thread in handlePosition.
     */
    private Map<String, Surface> surfacesById;

    private int counter;
    private boolean sendRawData;

    private long lastSubmitTime;
    /** The place of the latest position that has one, which the module reports. */
    final LocationState locationState = new LocationState();
    private final ExecutorService executor;
    private final ExecutorService auxExecutor;

    public ObservationProcessor(Core core, PositionEstimator estimator, TimeHandler timeHandler, Surfaces surfaces) {
        executor = Executors.newSingleThreadExecutor();
        auxExecutor = Executors.newSingleThreadExecutor();
        surfacesById = new HashMap<>();
        lastSubmitTime = 0L;
        this.core = core;
        databaseWrapper = core.getAppDatabaseWrapper();
        this.estimator = estimator;
        this.timeHandler = timeHandler;
        sendRawData = true;
        setSurfaces(surfaces);
    }

    public void processObservation(final BluetoothObservation o) {
        if(this.sendRawData){
            core.addKinesisSenderData(o);
        }
        // An observation more than 10 time units older than the previous one is only reported.
        // With last 1000, a new 985 differs by 15 and is rejected, while a new 995 differs by 5
        // and is accepted.
        if (lastObservationTimestamp - o.getObservationTimestamp() > 10) {
            String message = StringDecoder.decrypt("") + (lastObservationTimestamp - o.getObservationTimestamp()) + StringDecoder.decrypt("");
            Log.w(StringDecoder.decrypt(""), message);
            sendDebugMessage(message);
        } else {
            boolean acceptedNewBeaconData = estimator.addBeaconObservation(o);

            // No estimate is scheduled for unknown beacons, since the estimator returns false for
            // them.
            if (acceptedNewBeaconData && shouldSubmit()) {
                lastSubmitTime = SystemClock.elapsedRealtime();
                // Estimation runs on the single-thread executor, so estimates never overlap and
                // the caller does not wait.
                executor.submit(() -> handlePosition(estimator.estimate()));
            }
        }
        // This also runs for rejected observations, so the reference timestamp moves back to the
        // older value.
        lastObservationTimestamp = o.getObservationTimestamp();

    }

    public void processStep(final Step s) {
        if(this.sendRawData){
            core.addKinesisSenderData(s);
        }
        if (lastStepTimestamp - s.getObservationTimestamp() > 10) {
            String message = StringDecoder.decrypt("") + (lastStepTimestamp - s.getObservationTimestamp()) + StringDecoder.decrypt("");
            Log.w(StringDecoder.decrypt(""), message);
            sendDebugMessage(message);
            // Unlike observations, a rejected step leaves lastStepTimestamp unchanged.
            return;
        }
        lastStepTimestamp = s.getObservationTimestamp();

        estimator.addStep(s);
        if (shouldSubmit()) {
            lastSubmitTime = SystemClock.elapsedRealtime();
            executor.submit(() -> handlePosition(estimator.estimate()));
        }
    }

    private boolean shouldSubmit() {
        // Observations and steps share this throttle. Because lastSubmitTime starts at 0 the first
        // call passes; after that, calls within 1000 ms of elapsedRealtime since the last submit
        // are skipped.
        return SystemClock.elapsedRealtime() - lastSubmitTime >= 1000;
    }

    private void handlePosition(Position position) {
        if (position != null) {
            // Positions whose surface id is not in the map go to Core unchanged.
            Surface surface = surfacesById.get(position.getSurfaceId());
            if (surface != null) {
                if (surface.getFloor() != null) {
                    position.setFloor(surface.getFloor());
                }
                if (surface.isGeoConversion()) {
                    double[] latlng = convertToGeo(position, surface);
                    position.setLat(latlng[0]);
                    position.setLng(latlng[1]);
                    locationState.setLatitude(latlng[0]);
                    locationState.setLongitude(latlng[1]);
                    locationState.setTimestamp(position.getTimestamp());
                    locationState.setActive(true);
                }
            }
            core.processPosition(position);
        }
    }

    private double[] convertToGeo(Position position, Surface surface) {
        double[] latLng = new double[2];
        // Y becomes latitude and x becomes longitude. For example, y 10 with correction scale 2,
        // lat scale 100000 and origin 59 gives 10 / 2 / 100000 + 59 = 59.00005.
        latLng[0] = (position.getY() / surface.getYCorrectionScale()) / surface.getLatScale() + surface.getOriginLat();
        latLng[1] = (position.getX() / surface.getXCorrectionScale()) / surface.getLngScale() + surface.getOriginLng();
        return latLng;
    }

    private void incrementCounter() {
        if (counter == Integer.MAX_VALUE) counter = 0;
        else counter++;
    }

    public void setSurfaces(Surfaces surfaces) {
        // A null argument keeps the current map. Otherwise a fresh map replaces it, and a repeated
        // surface id keeps the last surface.
        if (null != surfaces) {
            surfacesById = new HashMap<>();
            List<Surface> surfaceList = surfaces.getSurfaceList();
            for (Surface s : surfaceList) {
                surfacesById.put(s.getSurfaceId(), s);
            }
        }
    }

    public void sendDebugMessage(final String message) {
        if(this.sendRawData){
            core.addKinesisSenderData(message);
        }
    }

    public void applySettings(Settings settings){
        // A missing setting counts as true.
        this.sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
    }

    // Decodes an obfuscated string, XOR-ing characters from the end with alternating keys
    public static String decrypt(Object encoded) {
        String text = (String) encoded;
        int length = text.length();
        char[] decoded = new char[length];
        // Works from the last character toward the first, two at a time, so each character's key
        // depends on its distance from the end.
        int index = length - 1;
        while (index >= 0) {
            decoded[index] = (char) (text.charAt(index) ^ 0x6b);
            int previous = index - 1;
            // With an odd length, index 0 is handled as index and the loop stops here.
            if (previous < 0) {
                break;
            }
            decoded[previous] = (char) (text.charAt(previous) ^ 0x16);
            index = previous - 1;
        }
        return new String(decoded);
    }
}
