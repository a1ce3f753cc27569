package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.records.SettingsRecord;
import com.bosch.ebike.app.nyon.sync.payload.model.SettingsModel;

/**
 * Reads the stored user settings (or uses an empty settings model if there are none), so that they can be sent
 * to the portal.
 */
public class SettingsSyncTask extends SyncTask<com.google.gson.n> {

    private final SyncDataStore source;

    public SettingsSyncTask(SyncDataStore source) {
        this.source = source;
    }

    /**
     * Returns the JSON object representation of the settings.
     *
     * @return the JSON object representation of the settings
     */
    public com.google.gson.n getSettingsJson() {
        // May be null; buildSettingsModel then returns an empty model.
        SettingsRecord storedSettings = source.getUserSettings();
        SettingsModel settingsJson = buildSettingsModel(storedSettings);

        com.google.gson.f gson = new com.google.gson.f();
        // l() expects a JSON object, which a serialized model produces.
        return gson.a(settingsJson).l();
    }

    /**
     * Builds the JSON model out of the settings.
     *
     * @param settings the settings
     * @return the JSON model of the settings
     */
    public static SettingsModel buildSettingsModel(SettingsRecord settings) {

        SettingsModel settingsJson = new SettingsModel();
        // Null settings leave every field of the model at its default.
        if (settings != null) {
            settingsJson.setLanguage(settings.getLanguage());
            settingsJson.setUnitSystem(settings.getUnitSystem());
            settingsJson.setTimeFormat(settings.getTimeFormat());
            settingsJson.setDateFormat(settings.getDateFormat());
            settingsJson.setTimeZone(settings.getTimeZone());

            settingsJson.setBrightness(settings.getBrightness());
            settingsJson.setVolume(settings.getVolume());
            settingsJson.setAutoOffTime(settings.getAutoOffTime());
            settingsJson.setWheelCircumference(settings.getWheelCircumference());
            settingsJson.setMapStyle(settings.getMapStyle());
            settingsJson.setRoutingPreference(settings.getRoutingPreference());
            settingsJson.setStartScreen(settings.getStartScreen());
            settingsJson.setDailyGoal(settings.getDailyGoal());
            settingsJson.setCoordinateFormat(settings.getCoordinateFormat());
            settingsJson.setFitnessLevel(settings.getFitnessLevel());
            settingsJson.setRegion(settings.getRegion());
        }

        return settingsJson;

    }
}
