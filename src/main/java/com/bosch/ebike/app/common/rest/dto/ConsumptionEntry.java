/*
 * Holds the numeric values for one level as read from JSON. Level is a boxed Integer, so a missing
 * key gives null rather than zero.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConsumptionEntry {
    @SerializedName(value = "level")
    private Integer level;

    @SerializedName(value = "values")
    private List<Double> values;

    public Integer getLevel() {
        return level;
    }

    public List<Double> getValues() {
        return values;
    }
}
