/*
 * Numbered through SequencedItem, so ObservationSender can buffer it and drop it by its sequence
 * number. The constructor fixes the time, metres, surface and bookkeeping values; floor, latitude,
 * longitude and the utilise flag can be set afterwards, and toString joins the fields into one
 * line.
 */
package net.pelvevik.android.core;

import net.pelvevik.android.core.modules.Beacon;

/**
 * A position estimated by a module, in metres on a surface and, where the surface has a geographic
 * origin, in latitude and longitude.
 */
public final class Position extends SequencedItem {

    private final long timestamp;
    private final double x;
    private final double y;
    private final String surfaceId;
    private double floor;
    private final long processingTime;
    private final int counter;
    private final String type;
    /**
     * Zero until setLat and setLng are called; nothing in this class derives them from x and y.
     */
    private double lat;
    private double lng;
    private double position_quality;
    private boolean utilise;

    public Position(long timestamp, double x, double y, String surfaceId, int floor, long processingTime,
                    int counter, String type) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.surfaceId = surfaceId;
        // The int floor is kept as a double, so a Position built with floor 2 prints it as 2.0,
        // and setFloor can later give it a fractional value.
        this.floor = floor;
        this.processingTime = processingTime;
        this.counter = counter;
        this.type = type;
    }

    public long getTimestamp() { return timestamp; }

    public double getX() { return x; }

    public double getY() { return y; }

    public String getSurfaceId() { return surfaceId; }

    public double getFloor() { return floor; }

    public void setFloor(double floor) { this.floor = floor; }

    public String getType() { return type; }

    public double getLat() { return lat; }

    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }

    public void setLng(double lng) { this.lng = lng; }

    public double getPosition_quality() { return position_quality; }

    public void setUtilise(boolean utilise) { this.utilise = utilise; }

    @Override
    public String toString() {
        // Ten fields joined by one separator in a fixed order: timestamp, surface, x, y, floor,
        // lat, lng, processing time, counter and utilise; type and quality are left out.
        String separator = Beacon.decode("");
        return timestamp + separator + surfaceId + separator + x + separator + y + separator + floor
                + separator + lat + separator + lng + separator + processingTime + separator + counter
                + separator + utilise;
    }
}
