// Stand-in for the AlriRex positioning SDK, a positioning service that is not served here: a
// location, as the app gives it and as the SDK reports it.
package com.alrirex.android.sdk;

public final class IALocation {

    private final String provider;
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long time;
    private final int floorLevel;

    private IALocation(Builder builder) {
        provider = builder.provider;
        latitude = builder.latitude;
        longitude = builder.longitude;
        accuracy = builder.accuracy;
        time = builder.time;
        floorLevel = builder.floorLevel;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getAccuracy() { return accuracy; }

    public int getFloorLevel() { return floorLevel; }

    /** The same location on another floor. */
    IALocation onFloor(int floor) {
        return new Builder(provider).withLatitude(latitude).withLongitude(longitude).withAccuracy(accuracy)
                .withTime(time).withFloorLevel(floor).build();
    }

    public static final class Builder {
        private final String provider;
        private double latitude;
        private double longitude;
        private float accuracy;
        private long time;
        private int floorLevel;

        public Builder(String provider) {
            this.provider = provider;
        }

        public Builder withLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder withLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder withAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder withTime(long time) {
            this.time = time;
            return this;
        }

        public Builder withFloorLevel(int floorLevel) {
            this.floorLevel = floorLevel;
            return this;
        }

        public IALocation build() {
            return new IALocation(this);
        }
    }
}
