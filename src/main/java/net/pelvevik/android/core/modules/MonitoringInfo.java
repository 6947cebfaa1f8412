/*
 * A mutable holder of a module's monitoring data, filled through setters and read through getters.
 * The lists stay null and the numbers stay zero until they are set.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

/**
 * What a module reports of the beacons it hears and of its latest position.
 */
public final class MonitoringInfo {

    private List<BeaconBatteryLevel> beaconBatteryLevels;
    private List<BeaconLastSeen> beaconsLastSeen;
    private long latestBt;
    private double latestLat;
    private double latestLng;

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() { return beaconBatteryLevels; }

    /**
     * The list given is kept, not copied, so later changes to it show through the getter.
     */
    public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        this.beaconBatteryLevels = beaconBatteryLevels;
    }

    public List<BeaconLastSeen> getBeaconsLastSeen() { return beaconsLastSeen; }

    public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        this.beaconsLastSeen = beaconsLastSeen;
    }

    public long getLatestBt() { return latestBt; }

    public void setLatestBt(long latestBt) { this.latestBt = latestBt; }

    public double getLatestLat() { return latestLat; }

    public void setLatestLat(double latestLat) { this.latestLat = latestLat; }

    public double getLatestLng() { return latestLng; }

    public void setLatestLng(double latestLng) { this.latestLng = latestLng; }
}
