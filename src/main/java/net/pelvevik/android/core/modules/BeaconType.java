package net.pelvevik.android.core.modules;

/**
 * The advertising formats that the beacon parser reads.
 */
public enum BeaconType {
    /**
     * Written to the database by name, so keep the constant names stable.
     */
    IBEACON,
    EDDYSTONE
}
