/*
 * Holds the latest geographic fix the module reports. ObservationProcessor writes latitude,
 * longitude and timestamp when it converts a position to geo coordinates, and marks the state
 * active. IPSModule reads it for monitoring.
 */
package net.pelvevik.android.ips;

final class LocationState {
    private double latitude;
    private double longitude;
    private double accuracy;
    private double altitude;
    private long timestamp;
    /**
     * Stays false until the first geo-converted position, so readers check it before trusting the
     * zero default coordinates.
     */
    private boolean active = false;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isActive() {
        return this.active;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getAccuracy() {
        return this.accuracy;
    }

    public double getAltitude() {
        return this.altitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
