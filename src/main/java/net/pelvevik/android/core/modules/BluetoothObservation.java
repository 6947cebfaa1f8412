/*
 * Holds one hearing of a beacon: the parsed beacon id, the signal strength and the time on the SDK
 * clock. Extending SequencedItem lets it carry the sequence number used when it is buffered.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.SequencedItem;

/**
 * One hearing of a beacon.
 */
public final class BluetoothObservation extends SequencedItem {

    private final String observedId;
    private final int rssi;
    private final long observationTimestamp;

    public BluetoothObservation(String observedId, int rssi, long observationTimestamp) {
        this.observedId = observedId;
        this.rssi = rssi;
        this.observationTimestamp = observationTimestamp;
    }

    public String getObservedId() { return observedId; }

    public int getRssi() { return rssi; }

    public long getObservationTimestamp() { return observationTimestamp; }

    @Override
    public String toString() {
        // Joins the id, RSSI and timestamp in that order, with the results of Beacon.decode
        // between them.
        return observedId + Beacon.decode("") + rssi + Beacon.decode("") + observationTimestamp;
    }
}
