package net.pelvevik.android.core.modules;

/**
 * The battery level that a beacon advertised, at the time it was heard.
 */
public final class BeaconBatteryLevel {

    private final String rfid;
    /**
     * Never negative from BeaconStatistics, which records no entry when a beacon gives no level.
     */
    private final int level;
    /**
     * In the TimeHandler's server-corrected milliseconds.
     */
    private final long timestamp;

    public BeaconBatteryLevel(String rfid, int level, long timestamp) {
        this.rfid = rfid;
        this.level = level;
        this.timestamp = timestamp;
    }

    /**
     * Hands back the hidden string as it is given: the code's hidden strings are not decoded.
     */
    public static String decode(String encoded) {
        return encoded;
    }

    public int getLevel() { return level; }

    @Override
    public String toString() {
        return rfid + decode("") + level + decode("") + timestamp;
    }
}
