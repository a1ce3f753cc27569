package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a latitude longitude pair
 */
public class LatLng2 {
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
