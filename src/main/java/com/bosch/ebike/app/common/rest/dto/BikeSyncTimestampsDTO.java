/*
 * Holds four modification timestamps, kept as raw strings, for sections of a bike's settings.
 * BikeProfileDTO nests it under modified_at. Gson fills the fields and the getters only read them.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Container class for receiving the bike sync timestamp information
 * as json elements.
 */
public class BikeSyncTimestampsDTO {

    /**
     * None of the timestamps is parsed here. Any key missing from the JSON leaves its field null.
     */
    @SerializedName(value = "bike_settings_ts")
    @Expose
    private String bikeSettingsTimestamp;

    @SerializedName(value = "custom_assistance_levels_ts")
    @Expose
    private String customAssistanceLevelsTimestamp;

    @SerializedName(value = "favorite_screen_bike_ts")
    @Expose
    private String favoriteScreenBikeTimestamp;

    @SerializedName(value = "favorite_screen_fitness_ts")
    @Expose
    private String favoriteScreenFitnessTimestamp;

    public String getBikeSettingsTimestamp() {
        return bikeSettingsTimestamp;
    }

    public String getCustomAssistanceLevelsTimestamp() {
        return customAssistanceLevelsTimestamp;
    }

    public String getFavoriteScreenBikeTimestamp() {
        return favoriteScreenBikeTimestamp;
    }

    public String getFavoriteScreenFitnessTimestamp() {
        return favoriteScreenFitnessTimestamp;
    }
}
