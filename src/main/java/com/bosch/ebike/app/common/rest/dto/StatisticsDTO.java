/*
 * Receives ride statistics from JSON: TripStatistics for the current and the last month, the
 * distance of the best month, and an all-time TotalStatisticsDTO. Gson fills it, and there are
 * only getters.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the statistics resource.
 */
public class StatisticsDTO {

    /**
     * The nested objects stay null when their key is absent, so callers must check before reading
     * them.
     */
    @SerializedName(value = "current_month")
    @Expose
    private TripStatistics currentMonth;

    @SerializedName(value = "last_month")
    @Expose
    private TripStatistics lastMonth;

    /**
     * A primitive long, so a missing key gives 0.
     */
    @SerializedName(value = "best_month_distance")
    @Expose
    private long bestMonthDistance;

    @SerializedName(value = "total_statistics")
    @Expose
    private TotalStatisticsDTO totalStatistics;

    public TripStatistics getCurrentMonth() {
        return currentMonth;
    }

    public TripStatistics getLastMonth() {
        return lastMonth;
    }

    public long getBestMonthDistance() {
        return bestMonthDistance;
    }

    public TotalStatisticsDTO getTotalStatistics() {
        return totalStatistics;
    }
}
