/*
 * Mutable point holding altitude, latitude and longitude as boxed doubles, filled either by Gson
 * from JSON or through the setters before serialization.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a GPX point.
 */
public class GpxPoint {

    /**
     * Boxed types let a missing coordinate stay null instead of becoming 0.0, so callers must
     * check for null before unboxing.
     */
    @Expose
    @SerializedName("altitude")
    private Double altitude;

    @Expose
    @SerializedName("latitude")
    private Double latitude;

    @Expose
    @SerializedName("longitude")
    private Double longitude;

    public Double getAltitude() {
        return altitude;
    }

    /**
     * Accepts null, and Gson omits null fields from its output by default.
     */
    public void setAltitude(final Double altitude) {
        this.altitude = altitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }
}
