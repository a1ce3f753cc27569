/*
 * Immutable record of a time and a latitude/longitude pair, created only through create, which
 * takes the time first.
 */
package com.bosch.ebike.app.common.system;

public final class GpsPosition {
    private final double latitude;
    private final double longitude;
    private final long time;

    /**
     * The arguments are stored as given, with no range check on latitude or longitude.
     */
    public static GpsPosition create(long time, double latitude, double longitude) {
        return new GpsPosition(time, latitude, longitude);
    }

    private GpsPosition(long time, double latitude, double longitude) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public long getTime() {
        return this.time;
    }

    @Override
    public String toString() {
        return "GpsPosition{time=" + this.time + ", latitude=" + this.latitude + ", longitude=" + this.longitude + '}';
    }
}
