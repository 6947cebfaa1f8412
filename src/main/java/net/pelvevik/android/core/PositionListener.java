package net.pelvevik.android.core;

/**
 * Receives each usable position while registered.
 */
public interface PositionListener {
    /**
     * Called for each usable position, and only while the listener is registered.
     */
    void onPosition(Location location);
}
