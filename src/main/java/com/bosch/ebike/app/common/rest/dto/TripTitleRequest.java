/*
 * Request body pairing a trip_id with a new title, both set only by the constructor.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripTitleRequest {

    @Expose
    @SerializedName("trip_id")
    private String tripId;

    @Expose
    @SerializedName("title")
    private String title;

    public TripTitleRequest(String tripId, String title) {
        this.tripId = tripId;
        this.title = title;
    }

}
