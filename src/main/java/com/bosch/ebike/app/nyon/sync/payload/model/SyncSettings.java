/*
 * Groups the user, bike and BUI settings that SyncPayloadJsonMapper sends in one payload, under
 * the user_settings, bike_settings and bui_settings keys. The fields are package-private rather
 * than private, so other classes in this package can read or assign them without going through the
 * setters.
 */
package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON-friendly aggregate model for Account settings
 */
@SuppressWarnings("unused")
public class SyncSettings {

    @Expose
    @SerializedName("user_settings")
    UserSettings userSettings;
    @Expose
    @SerializedName("bike_settings")
    List<BikeSettings> bikeSettings;
    @Expose
    @SerializedName("bui_settings")
    List<BuiSettings> buiSettings;

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public void setBikeSettings(List<BikeSettings> bikeSettings) {
        this.bikeSettings = bikeSettings;
    }

    public void setBuiSettings(List<BuiSettings> buiSettings) {
        this.buiSettings = buiSettings;
    }
}
