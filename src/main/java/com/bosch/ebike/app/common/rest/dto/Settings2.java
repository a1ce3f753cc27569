/*
 * Groups the user, bike and BUI settings blocks of a settings response so each can be fetched on
 * its own; SettingsResponse nests it under the settings key.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent the user settings in the rest responses
 */
public class Settings2 {

    /**
     * These fields are package-private rather than private, so classes in this package can read
     * and assign them directly.
     */
    @Expose
    @SerializedName("user_settings")
    UserSettingsDTO userSettings;

    @Expose
    @SerializedName("bike_settings")
    List<BikeProfileDTO> bikeSettings;

    @Expose
    @SerializedName("bui_settings")
    List<BuiNameSerial> buiSettings;

    public UserSettingsDTO getUserSettings() {
        return userSettings;
    }

    public List<BikeProfileDTO> getBikeSettings() {
        return bikeSettings;
    }

    public List<BuiNameSerial> getBuiSettings() {
        return buiSettings;
    }
}
