package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent the user settings in the rest responses
 */
public class SettingsResponse {

    /**
     * A wrapper around Settings2; it is null when "settings" is absent.
     */
    @Expose
    @SerializedName("settings")
    private Settings2 settings;

    public Settings2 getSettings() {
        return settings;
    }
}
