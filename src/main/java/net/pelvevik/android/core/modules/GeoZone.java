package net.pelvevik.android.core.modules;

/**
 * A rectangular geographic zone, centred on its latitude and longitude, with its sides in metres.
 */
public final class GeoZone {

    private final String zoneId;
    private final String appKey;
    private final double lng;
    private final double lat;
    private final int longLength;
    private final int latLength;

    public GeoZone(String zoneId, String appKey, double lng, double lat, int longLength, int latLength) {
        this.zoneId = zoneId;
        this.appKey = appKey;
        this.lng = lng;
        this.lat = lat;
        this.longLength = longLength;
        this.latLength = latLength;
    }

    public String getZoneId() { return zoneId; }

    public double getLat() { return lat; }

    public double getLng() { return lng; }

    /**
     * The radius in metres of the circle around the zone: half the rectangle's diagonal.
     */
    public double getRadius() {
        // Half the diagonal, so the circle holds the whole rectangle: sides of 30 m and 40 m give
        // a 50 m diagonal and a 25 m radius.
        return Math.hypot(longLength, latLength) / 2;
    }
}
