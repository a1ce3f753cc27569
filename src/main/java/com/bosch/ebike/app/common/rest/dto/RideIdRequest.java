/*
 * Request body carrying only a ride_id, set once by its constructor.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RideIdRequest {

    @Expose
    @SerializedName("ride_id")
    private String rideId;

    public RideIdRequest(String rideId) {
        this.rideId = rideId;
    }
}
