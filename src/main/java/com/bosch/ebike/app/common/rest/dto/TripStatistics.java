/*
 * Holds four trip totals parsed from JSON as primitives and returns each unchanged from its
 * getter.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent the trip statistics.
 */
public class TripStatistics {

    /**
     * Primitives never hold null: any statistic missing from the JSON reads as 0, which looks the
     * same as a real zero.
     */
    @Expose
    @SerializedName("distance")
    private long distance;

    /**
     * A double, while the other three totals are whole numbers held in long fields.
     */
    @Expose
    @SerializedName("average_speed")
    private double averageSpeed;

    @Expose
    @SerializedName("calories_burned")
    private long caloriesBurned;

    @Expose
    @SerializedName("elevation_gain")
    private long elevationGain;

    public long getDistance() {
        return distance;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public long getCaloriesBurned() {
        return caloriesBurned;
    }

    public long getElevationGain() {
        return elevationGain;
    }
}
