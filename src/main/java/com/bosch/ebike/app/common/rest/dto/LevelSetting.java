package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent the settings for a value corresponding to a level.
 */
public class LevelSetting {

    /**
     * Pairs a level with its value; both are primitive, so missing keys read as 0 and 0.0.
     */
    @Expose
    @SerializedName("level")
    private int level;

    @Expose
    @SerializedName("value")
    private double value;

    public int getLevel() {
        return level;
    }

    public double getValue() {
        return value;
    }
}
