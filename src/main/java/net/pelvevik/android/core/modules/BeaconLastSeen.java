package net.pelvevik.android.core.modules;

/**
 * The last time a beacon was heard.
 */
public final class BeaconLastSeen {

    private final String rfid;
    /**
     * In the TimeHandler's server-corrected milliseconds, not the device clock.
     */
    private final long lastSeen;

    public BeaconLastSeen(String rfid, long lastSeen) {
        this.rfid = rfid;
        this.lastSeen = lastSeen;
    }

    /**
     * Hands back the hidden string as it is given: the code's hidden strings are not decoded.
     */
    public static String decode(String encoded) {
        return encoded;
    }

    @Override
    public String toString() {
        return rfid + decode("") + lastSeen;
    }
}
