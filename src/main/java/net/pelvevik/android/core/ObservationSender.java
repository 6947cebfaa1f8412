/*
 * Four buffers share one sequence counter and one lock: add numbers an item and appends it, and
 * send copies a batch from the front of one buffer, posts it through ApiClient.buildSequenceArray
 * and removes exactly the items whose numbers come back. The network call runs outside the lock,
 * so items can be added while a batch is in flight; they wait behind it.
 */
package net.pelvevik.android.core;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

/**
 * Buffers the positions, Bluetooth observations, steps and debug logs, and sends them in batches;
 * what the server took is dropped from the buffer, the rest waits for the next send.
 */
public final class ObservationSender {

    /** The most items that one request carries. */
    private static final int BATCH_SIZE = 500;

    private final ApiClient api;
    private final List<Position> positions = new ArrayList<>();
    private final List<BluetoothObservation> bluetoothObservations = new ArrayList<>();
    private final List<Step> steps = new ArrayList<>();
    private final List<DebugLog> debugLogs = new ArrayList<>();
    /**
     * One counter for all four buffers, advanced under the instance lock on each add.
     */
    private int sequenceNumber = 0;

    public ObservationSender(ApiClient api) {
        this.api = api;
    }

    public void addPosition(Position position) { add(positions, position); }

    public void addBluetoothObservation(BluetoothObservation observation) { add(bluetoothObservations, observation); }

    public void addStep(Step step) { add(steps, step); }

    public void addHeatMapLog(String log) { add(debugLogs, new DebugLog(log)); }

    public void sendPositions() { send(positions, EventManager.decode("")); }

    public void sendBluetoothObservations() { send(bluetoothObservations, EventManager.decode("")); }

    public void sendSteps() { send(steps, EventManager.decode("")); }

    public void sendHeatMapLogs() { send(debugLogs, EventManager.decode("")); }

    private synchronized <T extends SequencedItem> void add(List<T> buffer, T item) {
        item.setSequenceNumber(sequenceNumber++);
        buffer.add(item);
    }

    /**
     * Example: with 1200 positions buffered, sendPositions sends the first 500; if all are taken
     * 700 remain, and the next two calls send 500 and then 200. An empty buffer makes no call at
     * all.
     */
    private <T extends SequencedItem> void send(List<T> buffer, String endpoint) {
        List<T> batch;
        synchronized (this) {
            batch = new ArrayList<>(buffer.subList(0, Math.min(BATCH_SIZE, buffer.size())));
        }
        if (batch.isEmpty()) {
            return;
        }
        List<Integer> taken = api.buildSequenceArray(batch, endpoint);
        synchronized (this) {
            // Removes by number, not by index, so items added during the call stay; an item whose
            // number the API did not return stays for the next send.
            buffer.removeIf(item -> taken.contains(item.getSequenceNumber()));
        }
    }

    private static final class DebugLog extends SequencedItem {
        private final String message;

        DebugLog(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
