/*
 * Holds an id and three modification timestamps as raw strings, mapped to JSON by Gson. It has the
 * same three timestamp keys as BikeSyncTimestampsDTO, adds an id, and has no bike_settings_ts.
 * Getters and void setters give read and write access, and toString prints all four fields.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimestampsDTO {

    /**
     * The id is kept as a string here. Any numeric value must be converted by the caller.
     */
    @SerializedName(value = "id")
    @Expose
    private String id;

    /**
     * The timestamps are not parsed or validated. Any comparison between them depends on the
     * string format the server sends.
     */
    @SerializedName(value = "custom_assistance_levels_ts")
    @Expose
    private String customAssistanceLevelsTimestamp;

    @SerializedName(value = "favorite_screen_bike_ts")
    @Expose
    private String favoriteScreenBikeTimestamp;

    @SerializedName(value = "favorite_screen_fitness_ts")
    @Expose
    private String favoriteScreenFitnessTimestamp;

    public String getId() {
        return id;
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

    /**
     * These setters return void, unlike the fluent setters of the update DTOs, so they cannot be
     * chained.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setCustomAssistanceLevelsTimestamp(String customAssistanceLevelsTimestamp) {
        this.customAssistanceLevelsTimestamp = customAssistanceLevelsTimestamp;
    }

    public void setFavoriteScreenBikeTimestamp(String favoriteScreenBikeTimestamp) {
        this.favoriteScreenBikeTimestamp = favoriteScreenBikeTimestamp;
    }

    public void setFavoriteScreenFitnessTimestamp(String favoriteScreenFitnessTimestamp) {
        this.favoriteScreenFitnessTimestamp = favoriteScreenFitnessTimestamp;
    }

    @Override
    public String toString() {
        // An unset field prints as null inside the quotes, e.g. id='null'.
        return "TimestampsDTO{"
                + "id='" + id + '\''
                + ", customAssistanceLevelsTimestamp='" + customAssistanceLevelsTimestamp + '\''
                + ", favoriteScreenBikeTimestamp='" + favoriteScreenBikeTimestamp + '\''
                + ", favoriteScreenFitnessTimestamp='" + favoriteScreenFitnessTimestamp + '\''
                + '}';
    }
}
