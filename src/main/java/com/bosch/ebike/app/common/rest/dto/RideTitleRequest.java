/*
 * Request body pairing a ride_id with a new title; both values are set only by the constructor.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RideTitleRequest {

    @Expose
    @SerializedName("ride_id")
    private String rideId;

    @Expose
    @SerializedName("title")
    private String title;

    public RideTitleRequest(String rideId, String title) {
        this.rideId = rideId;
        this.title = title;
    }

}
