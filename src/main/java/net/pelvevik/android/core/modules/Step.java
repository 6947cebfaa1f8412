package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.SequencedItem;

/**
 * One step of the user, with the heading in degrees where the device gives one.
 */
public final class Step extends SequencedItem {

    private final long observationTimestamp;
    /**
     * Null when the device gives no heading; toString then prints the word null in its place.
     */
    private final Double heading;

    public Step(long observationTimestamp, Double heading) {
        this.observationTimestamp = observationTimestamp;
        this.heading = heading;
    }

    public long getObservationTimestamp() { return observationTimestamp; }

    public Double getHeading() { return heading; }

    @Override
    public String toString() {
        return observationTimestamp + Beacon.decode("") + heading;
    }
}
