package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.records.SettingsRecord;
import com.bosch.ebike.app.nyon.sync.payload.model.UserSettings;

/**
 * Reads the stored user settings (or uses an empty settings model if there are none), so that they can be sent
 * to the portal.
 */
public class SettingsSyncTask extends SyncTask<com.google.gson.JsonObject> {

    private final SyncDataStore source;

    public SettingsSyncTask(SyncDataStore source) {
        this.source = source;
    }

    /**
     * Returns the JSON object representation of the settings.
     *
     * @return the JSON object representation of the settings
     */
    public com.google.gson.JsonObject getSettingsJson() {
        // May be null; buildSettingsModel then returns an empty model.
        SettingsRecord storedSettings = source.getUserSettings();
        UserSettings settingsJson = buildSettingsModel(storedSettings);

        com.google.gson.Gson gson = new com.google.gson.Gson();
        // getAsJsonObject() expects a JSON object, which a serialized model produces.
        return gson.toJsonTree(settingsJson).getAsJsonObject();
    }

    /**
     * Builds the JSON model out of the settings.
     *
     * @param settings the settings
     * @return the JSON model of the settings
     */
    public static UserSettings buildSettingsModel(SettingsRecord settings) {

        UserSettings settingsJson = new UserSettings();
        // Null settings leave every field of the model at its default.
        if (settings != null) {
            settingsJson.setUserId(settings.getUserId());
            settingsJson.setLanguage(settings.getLanguage());
            settingsJson.setUnits(settings.getUnits());
            settingsJson.setTimeFormat(settings.getTimeFormat());
            settingsJson.setDateFormat(settings.getDateFormat());
            settingsJson.setOverallFitness(settings.getOverallFitness());
            settingsJson.setDetailedFitness(settings.getDetailedFitness());
            settingsJson.setSPedelec(settings.getSPedelec());
            settingsJson.setFitnessDataAllowed(settings.getFitnessDataAllowed());
            settingsJson.setFitnessDataAllowedSince(settings.getFitnessDataAllowedSince());
            settingsJson.setGeoDataAllowed(settings.getGeoDataAllowed());
            settingsJson.setGeoDataAllowedSince(settings.getGeoDataAllowedSince());
            settingsJson.setAnalyticsAllowed(settings.getAnalyticsAllowed());
            settingsJson.setAnalyticsAllowedSince(settings.getAnalyticsAllowedSince());
            settingsJson.setMobileSettings(settings.getMobileSettings());
            settingsJson.setAcknowledgedIotpVersion(settings.getAcknowledgedIotpVersion());
        }

        return settingsJson;

    }
}
