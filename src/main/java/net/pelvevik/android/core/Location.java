/*
 * Built from a Position when it is reported: metres, coordinates, floor and quality are copied at
 * construction, and the pixel values are filled in afterwards through the setters.
 */
package net.pelvevik.android.core;

/**
 * A position as the app's position listener receives it.
 */
public final class Location {

    private final String surfaceId;
    private final double xMetres;
    private final double yMetres;
    /**
     * Stay null until setXPixels and setYPixels are called; the setters take a double, so once set
     * they can't go back to null.
     */
    private Double xPixels;
    private Double yPixels;
    private final double latitude;
    private final double longitude;
    /**
     * Boxed from Position's double floor, so it is never null for a Location made by this
     * constructor.
     */
    private final Double floor;
    private final double quality;

    public Location(Position position) {
        surfaceId = position.getSurfaceId();
        xMetres = position.getX();
        yMetres = position.getY();
        latitude = position.getLat();
        longitude = position.getLng();
        floor = position.getFloor();
        quality = position.getPosition_quality();
    }

    public String getSurfaceId() { return surfaceId; }

    public double getXMetres() { return xMetres; }

    public double getYMetres() { return yMetres; }

    /** The x in pixels of the surface's map, or null where the surface has no scaling. */
    public Double getXPixels() { return xPixels; }

    public void setXPixels(double xPixels) { this.xPixels = xPixels; }

    public Double getYPixels() { return yPixels; }

    public void setYPixels(double yPixels) { this.yPixels = yPixels; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public Double getFloor() { return floor; }

    public double getQuality() { return quality; }
}
