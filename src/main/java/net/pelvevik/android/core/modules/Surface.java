package net.pelvevik.android.core.modules;

/**
 * A mapped surface (a floor of a building) on which positions are estimated in metres.
 */
public final class Surface {

    /** Metres per degree of latitude. */
    private static final double METRES_PER_DEGREE = 111320.0;

    /**
     * Only surface_id, name and floor are stored in the database; the other fields live in the
     * object only.
     */
    private final String surfaceId;
    private final String name;
    private final double longitude;
    private final double latitude;
    private final String appKey;
    private final Integer priority;
    private final boolean indoor;
    private final Double altitude;
    private final Double accuracy;
    private final String uuidString;
    private final Integer floor;
    private final Integer enabled;
    private final Double tlbx;
    private final Double tlby;
    private final Double brbx;
    private final Double brby;

    public Surface(String surfaceId, String name, double longitude, double latitude, String appKey,
                   Integer priority, boolean indoor, Double altitude, Double accuracy, String uuidString,
                   Integer floor, Integer enabled, Double tlbx, Double tlby, Double brbx, Double brby) {
        this.surfaceId = surfaceId;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.appKey = appKey;
        this.priority = priority;
        this.indoor = indoor;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.uuidString = uuidString;
        this.floor = floor;
        this.enabled = enabled;
        this.tlbx = tlbx;
        this.tlby = tlby;
        this.brbx = brbx;
        this.brby = brby;
    }

    public String getSurfaceId() { return surfaceId; }

    public String getName() { return name; }

    public Integer getFloor() { return floor; }

    /**
     * Metres per pixel along x: the map's resolution (accuracy), known once the surface has its
     * bounding box along x (top left and bottom right).
     */
    public Double getXScalingFactor() {
        // A surface with only one corner given along an axis has no scale along that axis, even
        // when accuracy is set.
        return tlbx == null || brbx == null ? null : accuracy;
    }

    /** Metres per pixel along y, as {@link #getXScalingFactor()}. */
    public Double getYScalingFactor() {
        return tlby == null || brby == null ? null : accuracy;
    }

    /** A surface anchored at a geographic origin converts its metres to latitude and longitude. */
    public boolean isGeoConversion() {
        // An origin of exactly 0, 0 counts as unanchored, so such a surface gets no geographic
        // conversion.
        return latitude != 0 || longitude != 0;
    }

    /**
     * The scales below use the origin's latitude: at 60° a degree of longitude is 111320 × 0.5 =
     * 55660 m, against 111320 m for a degree of latitude.
     */
    public double getOriginLat() { return latitude; }

    public double getOriginLng() { return longitude; }

    /** Metres per degree of latitude. */
    public double getLatScale() { return METRES_PER_DEGREE; }

    /** Metres per degree of longitude at the origin's latitude. */
    public double getLngScale() { return METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)); }

    /** The correction of the engine's metres to the ground's (altitude, 1 when not given). */
    public double getXCorrectionScale() { return altitude; }

    public double getYCorrectionScale() { return altitude; }
}
