/*
 * Holds one app's settings as read from the server and does not change after construction. The
 * boxed fields may be null where the server gave no value, while foregroundOnly and advertEnabled
 * are primitives and always have a value.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

/**
 * The SDK settings of an app, as fetched from the server.
 */
public final class Settings implements Transferable {

    private final String appKey;
    private final List<String> beaconUuids;
    private final List<String> surfaceUuids;
    private final Long scanPeriod;
    private final Long betweenScanPeriod;
    private final Boolean sendRawData;
    private final Boolean sendPositionData;
    private final Boolean sendBeaconBatteryLevel;
    private final Double startingTx;
    private final boolean foregroundOnly;
    private final boolean advertEnabled;
    private final Integer advertMajor;
    private final Integer advertMinor;
    private final Integer minBeaconCount;
    private final Integer minObsCount;

    /**
     * The lists are kept as given, not copied, so a caller that changes them later also changes
     * these settings.
     */
    public Settings(String appKey, List<String> beaconUuids, List<String> surfaceUuids, Long scanPeriod,
                    Long betweenScanPeriod, Boolean sendRawData, Boolean sendPositionData,
                    Boolean sendBeaconBatteryLevel, Double startingTx, boolean foregroundOnly,
                    boolean advertEnabled, Integer advertMajor, Integer advertMinor,
                    Integer minBeaconCount, Integer minObsCount) {
        this.appKey = appKey;
        this.beaconUuids = beaconUuids;
        this.surfaceUuids = surfaceUuids;
        this.scanPeriod = scanPeriod;
        this.betweenScanPeriod = betweenScanPeriod;
        this.sendRawData = sendRawData;
        this.sendPositionData = sendPositionData;
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
        this.startingTx = startingTx;
        this.foregroundOnly = foregroundOnly;
        this.advertEnabled = advertEnabled;
        this.advertMajor = advertMajor;
        this.advertMinor = advertMinor;
        this.minBeaconCount = minBeaconCount;
        this.minObsCount = minObsCount;
    }

    public String getAppKey() { return appKey; }

    /**
     * BluetoothController builds one scan filter per entry, each an iBeacon proximity UUID or an
     * Eddystone namespace in hex. A null list means no filter.
     */
    public List<String> getBeaconUuids() { return beaconUuids; }

    /**
     * AppDatabaseWrapper stores this flag and the sending flag below in the settings table; a null
     * goes in as SQL NULL.
     */
    public Boolean getSendRawData() { return sendRawData; }

    public Boolean getSendPositionData() { return sendPositionData; }

    public Boolean getSendBeaconBatteryLevel() { return sendBeaconBatteryLevel; }

    public Double getStartingTx() { return startingTx; }

    /**
     * Autoboxes the primitive, so unlike the other Boolean getters this one is never null.
     */
    public Boolean getForegroundOnly() { return foregroundOnly; }

    public Integer getMinBeaconCount() { return minBeaconCount; }

    public Integer getMinObsCount() { return minObsCount; }
}
