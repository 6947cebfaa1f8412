// Stand-in for the PelveVik SDK's native positioning engine, which cannot be had here. It is a
// plain Java engine: the RSSI-weighted centre of the beacons heard, moved on by the steps since.
//
// A beacon's value, as the engine reads it, is plain text: its first plainLength characters are
// "surfaceId;floor;x;y", with the floor a non-zero whole number and x and y in metres; what follows
// them is ignored.
package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CWrapper {

    /** Observations older than this, before the time of an estimate, are left out of it. */
    private static final long WINDOW_MS = 10_000;
    /** The metres that one step moves the estimate along its heading. */
    private static final double STEP_LENGTH = 0.7;
    private static final long HANDLE = 1L;

    private final double threshold;
    private final int minBeacons;
    private final int minObservations;
    private final List<Observation> observations = new ArrayList<>();
    private final List<double[]> steps = new ArrayList<>();
    private String surfaceId = "";
    private int floor = 0;
    private double x;
    private double y;

    /**
     * @param threshold the RSSI at one metre from a beacon, the reference of the weights
     * @param minBeacons the fewest beacons that an estimate is made from
     * @param minObservations the fewest observations that an estimate is made from
     */
    CWrapper(double threshold, int minBeacons, int minObservations) throws InitException {
        if (Double.isNaN(threshold) || Double.isInfinite(threshold) || minBeacons < 1 || minObservations < 1) {
            throw new InitException("Engine settings out of range: " + threshold + ", " + minBeacons + ", " + minObservations);
        }
        this.threshold = threshold;
        this.minBeacons = minBeacons;
        this.minObservations = minObservations;
    }

    /** The engine's handle. */
    long version1() {
        return HANDLE;
    }

    /** Adds an observation of a beacon. */
    synchronized void b(long handle, String value, int plainLength, long time, int rssi) {
        String plain = value.substring(0, Math.min(plainLength, value.length()));
        String[] place = plain.split(";");
        observations.add(new Observation(plain, place[0], Integer.parseInt(place[1]), Double.parseDouble(place[2]),
                Double.parseDouble(place[3]), time, rssi));
    }

    /** Adds a step at a heading in degrees (0 along y, 90 along x). */
    synchronized void c(long handle, long time, double heading) {
        steps.add(new double[]{time, heading});
    }

    /**
     * Estimates the position at a time, from the observations of the window before it. The beacons'
     * surface is the one heard the most strongly; below the minimums there is no surface.
     */
    synchronized void d(long handle, long time) {
        observations.removeIf(o -> o.time < time - WINDOW_MS);
        Map<String, Double> surfaceWeights = new HashMap<>();
        for (Observation o : observations) {
            surfaceWeights.merge(o.surfaceId, weight(o), Double::sum);
        }
        surfaceId = "";
        floor = 0;
        String best = surfaceWeights.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        List<Observation> used = new ArrayList<>();
        for (Observation o : observations) {
            if (o.surfaceId.equals(best)) {
                used.add(o);
            }
        }
        if (used.size() < minObservations || used.stream().map(o -> o.beacon).distinct().count() < minBeacons) {
            return;
        }
        double sum = 0;
        double sumX = 0;
        double sumY = 0;
        long latest = used.stream().mapToLong(o -> o.time).max().getAsLong();
        for (Observation o : used) {
            double w = weight(o);
            sum += w;
            sumX += w * o.x;
            sumY += w * o.y;
        }
        x = sumX / sum;
        y = sumY / sum;
        for (double[] step : steps) {
            if (step[0] > latest && step[0] <= time) {
                x += STEP_LENGTH * Math.sin(Math.toRadians(step[1]));
                y += STEP_LENGTH * Math.cos(Math.toRadians(step[1]));
            }
        }
        steps.removeIf(step -> step[0] <= latest);
        surfaceId = best;
        floor = used.get(used.size() - 1).floor;
    }

    /** An observation's weight: the inverse of its distance by free-space path loss. */
    private double weight(Observation o) {
        return Math.pow(10, (o.rssi - threshold) / 20);
    }

    synchronized double e(long handle) {
        return x;
    }

    synchronized double f(long handle) {
        return y;
    }

    /** The surface of the latest estimate, empty when it has none. */
    synchronized String h(long handle) {
        return surfaceId;
    }

    /** The floor of the latest estimate, 0 when it has none. */
    synchronized int i(long handle) {
        return floor;
    }

    /** Releases what the engine holds. */
    synchronized void g(long handle) {
        observations.clear();
        steps.clear();
        surfaceId = "";
        floor = 0;
    }

    private static final class Observation {
        final String beacon;
        final String surfaceId;
        final int floor;
        final double x;
        final double y;
        final long time;
        final int rssi;

        Observation(String beacon, String surfaceId, int floor, double x, double y, long time, int rssi) {
            this.beacon = beacon;
            this.surfaceId = surfaceId;
            this.floor = floor;
            this.x = x;
            this.y = y;
            this.time = time;
            this.rssi = rssi;
        }
    }
}
