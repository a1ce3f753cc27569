package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent the a list of user bikes.
 */
public class MyEbikesResponse {

    /**
     * Null when the key is missing from the response.
     */
    @Expose
    @SerializedName("my_ebikes")
    private List<Ebike> myEbikes;

    public List<Ebike> getMyEbikes() {
        return myEbikes;
    }
}
