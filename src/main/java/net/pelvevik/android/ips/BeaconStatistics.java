package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * What the module has heard of each beacon: its latest battery level, when it was last seen, and
 * the time of the latest Bluetooth observation of all.
 */
final class BeaconStatistics {

    private final TimeHandler timeHandler;
    /**
     * Concurrent maps and a volatile time, so a reader on another thread sees whole entries; each
     * map holds one entry per rfid, and a newer entry replaces the earlier one.
     */
    private final Map<String, BeaconBatteryLevel> batteryLevels = new ConcurrentHashMap<>();
    private final Map<String, BeaconLastSeen> lastSeen = new ConcurrentHashMap<>();
    private volatile long latestBt = 0L;

    BeaconStatistics(TimeHandler timeHandler) {
        this.timeHandler = timeHandler;
    }

    /**
     * Records a hearing of a beacon now.
     *
     * @param level the battery level the beacon advertised, -1 when it gave none
     */
    void addObservation(String rfid, int level) {
        long now = timeHandler.getCurrentTime();
        // A level of -1 keeps the beacon's last known battery entry, while the beacon still counts
        // as seen.
        if (level >= 0) {
            batteryLevels.put(rfid, new BeaconBatteryLevel(rfid, level, now));
        }
        lastSeen.put(rfid, new BeaconLastSeen(rfid, now));
        latestBt = now;
    }

    List<BeaconBatteryLevel> getBatteryLevels() {
        // A copy, so later observations do not change the list handed out.
        return new ArrayList<>(batteryLevels.values());
    }

    List<BeaconLastSeen> getBeaconsLastSeen() {
        return new ArrayList<>(lastSeen.values());
    }

    long getLatestBt() {
        return latestBt;
    }
}
