/*
 * Immutable location sample handed to LocationEncoder. Its timestamp is in milliseconds, since the
 * encoder divides it by 1000 to get seconds.
 */
package com.bosch.ebike.app.common.communication.coap;

public class LocationData {
    public final long timestamp;
    public final Double latitude;
    public final Double longitude;
    public final Float accuracyHorizontal;
    public final Double altitude;
    public final Float accuracyVertical;
    public final Float speed;
    public final Float bearing;

    /**
     * Latitude and longitude are unboxed when encoded, so they must not be null. Each other boxed
     * field may be null and is then left out of the message.
     */
    public LocationData(long timestamp, Double latitude, Double longitude, Float accuracyHorizontal, Double altitude, Float accuracyVertical, Float speed, Float bearing) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyHorizontal = accuracyHorizontal;
        this.altitude = altitude;
        this.accuracyVertical = accuracyVertical;
        this.speed = speed;
        this.bearing = bearing;
    }

    /**
     * Leaves every optional field null.
     */
    public LocationData(long timestamp, Double latitude, Double longitude) {
        this(timestamp, latitude, longitude, null, null, null, null, null);
    }
}
