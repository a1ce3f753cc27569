package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Container class to receive bike json date via return calls.
 */
public class BikeDTO {

    /**
     * No accessors; fields are only filled by Gson.
     */
    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Primitive, so a missing model year reads as 0.
     */
    @SerializedName("model_year")
    @Expose
    private int modelYear;

    @SerializedName("product_line")
    @Expose
    private String productLine;

    @SerializedName("bike_type")
    @Expose
    private String bikeType;
}
