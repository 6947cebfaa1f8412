package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * The SDK's persistent store on the device: its id, when each part of the configuration was last
 * updated, the aliases not yet sent and the last server status.
 */
public final class DeviceIdentity {

    /**
     * Every value below lives in this one private preferences file.
     */
    private static final String PREFERENCES = "pelvevik_identity";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The device's id, made once and kept. */
    public synchronized String getDeviceId(Context context) {
        // The method is synchronized, so two first calls can't make two ids. apply() writes to
        // disk later but updates the in-memory value at once, so the next read sees the id.
        String deviceId = preferences(context).getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences(context).edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public void setSurfacesUpdated(Context context, long time) {
        preferences(context).edit().putLong("surfaces_updated", time).apply();
    }

    public void setSettingsUpdated(Context context, long time) {
        preferences(context).edit().putLong("settings_updated", time).apply();
    }

    public void setZonesUpdated(Context context, long time) {
        preferences(context).edit().putLong("zones_updated", time).apply();
    }

    public void setBeaconsUpdated(Context context, long time) {
        preferences(context).edit().putLong("beacons_updated", time).apply();
    }

    /**
     * Adds an alias to those not yet sent, in the form that {@link Core#sendStoredAliases()} splits.
     */
    public synchronized void storeAlias(Context context, String mac, String alias) {
        // The mac and alias are joined by one separator and entries by another.
        // Core#sendStoredAliases splits on the same ones.
        String entry = mac + Beacon.decode("") + alias;
        // This read, append and write happens under the lock, so two stores at once don't lose an
        // entry.
        String stored = getStoredAliases(context);
        preferences(context).edit()
                .putString("aliases", stored == null ? entry : stored + BeaconLastSeen.decode("") + entry)
                .apply();
    }

    /** The aliases not yet sent, or null when there are none. */
    public String getStoredAliases(Context context) {
        return preferences(context).getString("aliases", null);
    }

    public void clearStoredAliases(Context context) {
        preferences(context).edit().remove("aliases").apply();
    }

    public void saveServerStatus(Context context, ServerStatus status) {
        // All four fields go in one edit, so they are saved together.
        preferences(context).edit()
                .putInt("status_epoch", status.getEpoch())
                .putBoolean("status_background_service", status.isBackgroundService())
                .putBoolean("status_position_service", status.isPositionService())
                .putLong("status_timestamp", status.getTimestamp())
                .apply();
    }

    /** The last server status saved, or null when none was. */
    public ServerStatus getServerStatus(Context context) {
        SharedPreferences preferences = preferences(context);
        // A saved timestamp marks a saved status. The other keys come from the same edit, so their
        // defaults are not used then.
        if (!preferences.contains("status_timestamp")) {
            return null;
        }
        return new ServerStatus(preferences.getInt("status_epoch", 0),
                preferences.getBoolean("status_background_service", false),
                preferences.getBoolean("status_position_service", false),
                preferences.getLong("status_timestamp", 0L));
    }
}
