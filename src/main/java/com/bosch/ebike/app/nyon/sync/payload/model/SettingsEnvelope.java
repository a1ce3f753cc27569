package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Outer wrapper of the sync payload, giving the serialized JSON a single top-level settings key
 * that holds the SyncSettings.
 */
@SuppressWarnings("unused")
public class SettingsEnvelope {

    @Expose
    @SerializedName("settings")
    private SyncSettings settings;

    public void setSettings(SyncSettings settings) {
        this.settings = settings;
    }
}
