/*
 * Payload model holding four modification timestamps for a bike's settings: one for the general
 * settings, one for the custom assistance levels, and the favorite screen bike and fitness stamps.
 * Each is a String copied as is from the stored BikeSettingsTimestamps record, with no parsing or
 * format check. A default Gson omits any timestamp that is null from the output.
 */
package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the modification timestamps of the parts of a bike's settings.
 */

public class ModifiedTimestamps {

    @Expose
    @SerializedName("bike_settings_ts")
    private String bikeSettingsTs;

    @Expose
    @SerializedName("custom_assistance_levels_ts")
    private String customAssistanceLevelsTs;

    @Expose
    @SerializedName("favorite_screen_bike_ts")
    private String favoriteScreenBikeTs;


    @Expose
    @SerializedName("favorite_screen_fitness_ts")
    private String favoriteScreenFitnessTs;

    public void setBikeSettingsTs(String bikeSettingsTs) {
        this.bikeSettingsTs = bikeSettingsTs;
    }

    public void setCustomAssistanceLevelsTs(String customAssistanceLevelsTs) {
        this.customAssistanceLevelsTs = customAssistanceLevelsTs;
    }

    public void setFavoriteScreenBikeTs(String favoriteScreenBikeTs) {
        this.favoriteScreenBikeTs = favoriteScreenBikeTs;
    }

    public void setFavoriteScreenFitnessTs(String favoriteScreenFitnessTs) {
        this.favoriteScreenFitnessTs = favoriteScreenFitnessTs;
    }
}
