/*
 * Captures a snapshot of an Android Location at construction. Latitude and longitude are always
 * copied as primitives. Accuracy, altitude, speed, bearing and vertical accuracy are boxed and
 * stay null when the Location lacks them. The getters return these fields unchanged, so callers
 * must null-check the boxed values before unboxing.
 */
package com.bosch.ebike.app.common.locations.geocoding;

import android.location.Location;
import android.os.Build;

/**
 * data of a received {@link Location}.
 *
 */
public class LocationData {
    private final double latitude;
    private final double longitude;
    private final Float accuracy;
    private final Double altitude;
    private final Float verticalAccuracy;
    private final Float speed;
    private final Float bearing;

    public LocationData(final Location location) {
        // @formatter:off
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Each has-check picks between the value and null; a fix without speed makes getSpeed
        // return null rather than 0.
        accuracy = (location.hasAccuracy() ? location.getAccuracy() : null);
        altitude = (location.hasAltitude() ? location.getAltitude() : null);
        speed = (location.hasSpeed() ? location.getSpeed() : null);
        bearing = (location.hasBearing() ? location.getBearing() : null);
        // Vertical accuracy can only be read from API 26 (Android O) on; on older devices it is
        // always null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            verticalAccuracy = (location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : null);
        } else {
            verticalAccuracy = null;
        }
        // @formatter:on

    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public Float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public Float getSpeed() {
        return speed;
    }

    public Float getBearing() {
        return bearing;
    }

    @Override
    public String toString() {
        return "NewLocationEvent{" + "latitude=" + latitude + ", longitude=" + longitude + ", accuracy=" + accuracy +
                ", altitude=" + altitude + ", speed=" + speed + ", bearing=" + bearing + '}';

    }
}
