/*
 * Stores the fetched configuration in a local SQLite file, one table per kind, each keyed by its
 * id. Each field holds a Dao that pairs a table name with a function turning one object into a
 * row; callers get a Dao from its accessor and write through it. Every Dao uses the helper's one
 * writable database, so the rows written by insertAll all go into a single transaction.
 */
package net.pelvevik.android.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.function.Function;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

/**
 * The SDK's database of the configuration fetched from the server: surfaces, settings, zones and
 * beacons, one table each.
 */
public final class AppDatabaseWrapper extends SQLiteOpenHelper {

    private static final String NAME = "pelvevik.db";

    /**
     * Only a surface's id, name and floor are stored; its origin, bounding box and scales are not
     * kept in this table.
     */
    private final Dao<Surface> surfaceDao = new Dao<>("surfaces", surface -> {
        ContentValues values = new ContentValues();
        values.put("surface_id", surface.getSurfaceId());
        values.put("name", surface.getName());
        values.put("floor", surface.getFloor());
        return values;
    });
    /**
     * The Boolean getters may return null, which ContentValues stores as SQL NULL rather than 0 or
     * 1.
     */
    private final Dao<Settings> settingsDao = new Dao<>("settings", settings -> {
        ContentValues values = new ContentValues();
        values.put("app_key", settings.getAppKey());
        values.put("send_raw_data", settings.getSendRawData());
        values.put("send_position_data", settings.getSendPositionData());
        values.put("foreground_only", settings.getForegroundOnly());
        return values;
    });
    private final Dao<GeoZone> zoneDao = new Dao<>("zones", zone -> {
        ContentValues values = new ContentValues();
        values.put("zone_id", zone.getZoneId());
        values.put("lat", zone.getLat());
        values.put("lng", zone.getLng());
        // The radius is derived by GeoZone, not read from a field: half the diagonal, so sides of
        // 30 and 40 give a hypot of 50 and a radius of 25.
        values.put("radius", zone.getRadius());
        return values;
    });
    private final Dao<Beacon> beaconDao = new Dao<>("beacons", beacon -> {
        ContentValues values = new ContentValues();
        values.put("rfid", beacon.getRfid());
        values.put("beacon_id", beacon.getBeaconId());
        values.put("value", beacon.getEncryptedString());
        values.put("value_length", beacon.getPreEncryptedValueLength());
        values.put("surface_id", beacon.getSurfaceId());
        // The type is stored as the enum constant's name, so the stored text changes if a constant
        // is renamed.
        values.put("type", beacon.getBeaconType().name());
        return values;
    });

    public AppDatabaseWrapper(Context context) {
        // Schema version 1: onCreate runs only when the database file does not exist yet.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dao.insert uses CONFLICT_REPLACE, which matches on each table's primary key, so a second
        // row with the same id replaces the first.
        db.execSQL("CREATE TABLE surfaces (surface_id TEXT PRIMARY KEY, name TEXT, floor INTEGER)");
        db.execSQL("CREATE TABLE settings (app_key TEXT PRIMARY KEY, send_raw_data INTEGER, "
                + "send_position_data INTEGER, foreground_only INTEGER)");
        db.execSQL("CREATE TABLE zones (zone_id TEXT PRIMARY KEY, lat REAL, lng REAL, radius REAL)");
        db.execSQL("CREATE TABLE beacons (rfid TEXT PRIMARY KEY, beacon_id TEXT, value TEXT, "
                + "value_length INTEGER, surface_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Dao<Surface> surfaceDao() { return surfaceDao; }

    public Dao<Settings> settingsDao() { return settingsDao; }

    public Dao<GeoZone> zoneDao() { return zoneDao; }

    public Dao<Beacon> beaconDao() { return beaconDao; }

    /**
     * Writes the rows of one table; a row with a key already stored replaces it.
     */
    public final class Dao<T> {

        private final String table;
        private final Function<T, ContentValues> toRow;

        Dao(String table, Function<T, ContentValues> toRow) {
            this.table = table;
            this.toRow = toRow;
        }

        public void insert(T item) {
            // The first call to getWritableDatabase opens or creates the file, running onCreate if
            // needed; later calls return the same open database.
            getWritableDatabase().insertWithOnConflict(table, null, toRow.apply(item),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        public void insertAll(List<T> items) {
            SQLiteDatabase db = getWritableDatabase();
            // insert fetches the database again and gets this same instance, so each row joins
            // this transaction. An empty list commits nothing.
            db.beginTransaction();
            try {
                for (T item : items) {
                    insert(item);
                }
                db.setTransactionSuccessful();
            } finally {
                // If setTransactionSuccessful was not reached, for example because an insert
                // threw, endTransaction rolls back every row of the batch.
                db.endTransaction();
            }
        }

        public void deleteAll() {
            // A null where clause deletes every row of the table; the table itself stays.
            getWritableDatabase().delete(table, null, null);
        }
    }
}
