/*
 * Immutable latitude and longitude pair in degrees, built either from the REST LatLng2 through
 * fromData or from LocationBuilder. toProto turns it into the protobuf Location by scaling the
 * degrees to fixed-point integers. Boxed Doubles let either coordinate be absent, and toProto then
 * leaves that field unset. equals and hashCode use both coordinates, which makes Address
 * comparisons depend on them too.
 */
package com.bosch.ebike.app.common.user.model;

import com.bosch.ebike.app.common.communication.coap.protobuf.LocationProtos;
import com.bosch.ebike.app.common.rest.dto.LatLng2;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Location2 implements Serializable {

    @SerializedName("latitude")
    private final Double latitude;
    @SerializedName("longitude")
    private final Double longitude;

    public static Location2 fromData(LatLng2 latLng) {
        return new Location2(latLng);
    }

    /**
     * Copies the two coordinates unchanged, keeping any nulls.
     */
    private Location2(LatLng2 latLng) {
        this.latitude = latLng.getLatitude();
        this.longitude = latLng.getLongitude();
    }

    /**
     * Takes whatever the builder holds when build runs; a coordinate that was never set stays
     * null.
     */
    private Location2(LocationBuilder builder) {
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
    }

    /**
     * The message holds degrees in units of 1e-7, as LocationEncoder writes them.
     */
    public LocationProtos.Location toProto() {
        final LocationProtos.Location.Builder builder = LocationProtos.Location.newBuilder();
        if (latitude != null) {
            // Multiplies by 10^7 and the cast truncates toward zero: 48.5 gives 485,000,000 and
            // -12.25 gives -122,500,000. Even 180 degrees gives 1,800,000,000, which stays below
            // the int limit of 2,147,483,647.
            builder.setLatitudeAbsolute((int) (latitude * 10000000d));
        }
        if (longitude != null) {
            builder.setLongitudeAbsolute((int) (longitude * 10000000d));
        }
        return builder.build();
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Objects.equals treats two null coordinates as equal and compares boxed values through
        // Double.equals, under which 0.0 and -0.0 differ.
        Location2 location = (Location2) o;
        return Objects.equals(latitude, location.latitude) &&
                Objects.equals(longitude, location.longitude);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                '}';
    }

    /**
     * Location Builder<br>
     * Please use this builder to create new {@link Location2} objects
     */
    public static class LocationBuilder {

        /**
         * Builder fields start null, and build copies them whether or not they were set.
         */
        private Double latitude;

        private Double longitude;

        public LocationBuilder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public LocationBuilder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * Each call returns a new Location2 holding copies of the values, so the builder can be
         * reused or changed without affecting earlier results.
         */
        public Location2 build() {
            return new Location2(this);
        }
    }
}
