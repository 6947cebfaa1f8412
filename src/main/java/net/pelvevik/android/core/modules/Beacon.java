package net.pelvevik.android.core.modules;

/**
 * A beacon of the app, with the value that the positioning engine reads its place from.
 */
public final class Beacon {

    private final String beaconId;
    /**
     * The rfid is the beacons table's primary key, so of two beacons with the same rfid the
     * database keeps the later one.
     */
    private final String rfid;
    private final String encryptedString;
    private final int preEncryptedValueLength;
    private final String surfaceId;
    /**
     * Written to the database by its constant name.
     */
    private final BeaconType beaconType;

    public Beacon(String beaconId, String rfid, String encryptedString, int preEncryptedValueLength,
                  String surfaceId, BeaconType beaconType) {
        this.beaconId = beaconId;
        this.rfid = rfid;
        this.encryptedString = encryptedString;
        this.preEncryptedValueLength = preEncryptedValueLength;
        this.surfaceId = surfaceId;
        this.beaconType = beaconType;
    }

    /**
     * Hands back the hidden string as it is given: the code's hidden strings are not decoded.
     */
    public static String decode(String encoded) {
        return encoded;
    }

    public String getBeaconId() { return beaconId; }

    public String getRfid() { return rfid; }

    public String getEncryptedString() { return encryptedString; }

    public int getPreEncryptedValueLength() { return preEncryptedValueLength; }

    public String getSurfaceId() { return surfaceId; }

    public BeaconType getBeaconType() { return beaconType; }
}
