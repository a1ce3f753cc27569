/*
 * Receives all-time totals of distance and elevation gain from JSON. StatisticsDTO nests it as
 * total_statistics.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the total statistics resource.
 */
public class TotalStatisticsDTO {

    /**
     * Both totals are primitive longs, so a missing key reads as 0.
     */
    @SerializedName(value = "distance")
    @Expose
    private long distance;

    @SerializedName(value = "elevation_gain")
    @Expose
    private long elevationGain;

    public long getDistance() {
        return distance;
    }

    public long getElevationGain() {
        return elevationGain;
    }
}
