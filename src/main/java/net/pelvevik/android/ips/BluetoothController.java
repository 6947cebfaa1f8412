/*
 * Runs a low-latency BLE scan limited by filters built from the settings. It parses each result
 * into a beacon id and feeds it both to the statistics and, as a timestamped observation, to the
 * processor. The intended order is applySettings, then startScanning; heartbeat restarts a scan
 * that has gone quiet, and stopScanning undoes the start. The scanning flag guards against double
 * starts and stops, and the adapter-state receiver is registered exactly while it is true.
 */
package net.pelvevik.android.ips;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;

/**
 * Scans for the app's beacons and turns each result into a {@link BluetoothObservation} for the
 * {@link ObservationProcessor}, keeping the {@link BeaconStatistics} up to date. While it scans it
 * watches the adapter's state, to turn the adapter back on after a failed scan turned it off.
 */
final class BluetoothController {

    /** A scan that has heard nothing for this long is restarted by the heartbeat. */
    private static final long QUIET_SCAN_MS = 30_000;
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * The 16-bit Eddystone service UUID in its full Bluetooth base form.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final byte EDDYSTONE_UID_FRAME = 0x00;

    volatile boolean reEnablePending = false;
    final BluetoothAdapter bluetoothAdapter;
    volatile boolean scanning = false;

    private final Context context;
    private final TimeHandler timeHandler;
    private final BeaconStatistics beaconStatistics;
    private final ObservationProcessor observationProcessor;
    private final BleScanCallback scanCallback = new BleScanCallback(this);
    private final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);
    /**
     * applySettings replaces this list whole; a scan that is already running keeps its old filters
     * until it is restarted.
     */
    private List<ScanFilter> filters = new ArrayList<>();
    private volatile long lastResultTime = 0L;

    BluetoothController(Context context, TimeHandler timeHandler, BeaconStatistics beaconStatistics,
                        EventManager eventManager, ObservationProcessor observationProcessor) {
        this.context = context;
        this.timeHandler = timeHandler;
        this.beaconStatistics = beaconStatistics;
        this.observationProcessor = observationProcessor;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // On a device without Bluetooth the adapter is null, and startScanning then does nothing.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Scans only for the settings' beacons: an iBeacon proximity UUID, or an Eddystone namespace in
     * hex. With none, every advertisement is scanned.
     */
    void applySettings(Settings settings) {
        List<ScanFilter> newFilters = new ArrayList<>();
        if (settings.getBeaconUuids() != null) {
            for (String id : settings.getBeaconUuids()) {
                newFilters.add(filterFor(id));
            }
        }
        filters = newFilters;
    }

    private static ScanFilter filterFor(String id) {
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException notUuid) {
            // Eddystone UID frame: frame type, TX power (any), then the namespace
            byte[] namespace = BeaconParser.hexToBytes(id);
            // For a 10-byte namespace the data is 12 bytes: byte 0 stays 0 (the UID frame type),
            // byte 1 is the TX power, which the mask ignores, and bytes 2 to 11 hold the
            // namespace.
            byte[] data = new byte[2 + namespace.length];
            byte[] mask = new byte[data.length];
            System.arraycopy(namespace, 0, data, 2, namespace.length);
            Arrays.fill(mask, (byte) 0xFF);
            mask[1] = 0;
            return new ScanFilter.Builder().setServiceData(EDDYSTONE_SERVICE, data, mask).build();
        }
        // iBeacon: type 0x02, length 0x15, then the proximity UUID
        byte[] data = new byte[18];
        // These are the 18 manufacturer-data bytes after the company id: the iBeacon type and
        // length, then the 16 UUID bytes. Major and minor are outside the filter, so every value
        // of them matches.
        data[0] = 0x02;
        data[1] = 0x15;
        System.arraycopy(BeaconParser.uuidToBytes(uuid), 0, data, 2, 16);
        byte[] mask = new byte[18];
        Arrays.fill(mask, (byte) 0xFF);
        return new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID, data, mask).build();
    }

    synchronized void startScanning() {
        // The early return keeps the receiver from being registered twice.
        if (scanning || bluetoothAdapter == null) {
            return;
        }
        // Recent Android versions require the exported flag when registering a receiver at
        // runtime; it lets the system's adapter-state broadcast through.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                Context.RECEIVER_EXPORTED);
        scanning = true;
        // Starting the quiet timer now gives heartbeat a full 30 s before the first restart.
        lastResultTime = SystemClock.elapsedRealtime();
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // With the adapter off the scanner is null: no scan starts, but scanning stays true, so
        // heartbeat tries again once 30 s have passed.
        if (scanner != null) {
            scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallback);
        }
    }

    synchronized void stopScanning() {
        if (!scanning) {
            return;
        }
        scanning = false;
        context.unregisterReceiver(stateReceiver);
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /** Restarts a scan that has heard nothing for a while. */
    void heartbeat() {
        // Elapsed time is unaffected by the SDK clock's offset. For example, a last result at 100
        // 000 ms and now at 131 000 ms gives 31 000 > 30 000 and a restart; exactly 30 000 gives
        // none.
        if (scanning && SystemClock.elapsedRealtime() - lastResultTime > QUIET_SCAN_MS) {
            stopScanning();
            startScanning();
        }
    }

    void processScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] eddystone = record.getServiceData(EDDYSTONE_SERVICE);
        // An Eddystone UID frame needs at least 18 bytes of service data starting with frame type
        // 0; anything else is tried as an iBeacon from the raw record.
        String id = eddystone != null && eddystone.length >= 18 && eddystone[0] == EDDYSTONE_UID_FRAME
                ? BeaconParser.parseNamespaceInstance(eddystone)
                : BeaconParser.parseIBeacon(record.getBytes());
        // Unrecognised advertisements return before the timer update, so they cannot stop
        // heartbeat from restarting a scan that hears none of the app's beacons.
        if (id == null) {
            return;
        }
        lastResultTime = SystemClock.elapsedRealtime();
        beaconStatistics.addObservation(id, BeaconParser.parseLevel(record.getBytes()));
        observationProcessor.processObservation(new BluetoothObservation(id, result.getRssi(), timeHandler.getCurrentTime()));
    }
}
