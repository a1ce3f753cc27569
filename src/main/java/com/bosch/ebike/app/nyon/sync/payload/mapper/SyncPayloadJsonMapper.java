/*
 * Assembles the complete settings sync payload from three sources: bike settings from
 * BikeSettingsJsonMapper, user settings from SettingsSyncTask.buildSettingsModel, and an empty BUI
 * list. These are wrapped in SyncSettings and then SettingsEnvelope, and Gson turns the result
 * into a JsonObject with a single settings key.
 */
package com.bosch.ebike.app.nyon.sync.payload.mapper;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.payload.SettingsSyncTask;
import com.bosch.ebike.app.nyon.sync.payload.SyncTask;
import com.bosch.ebike.app.nyon.sync.payload.model.BikeSettings;
import com.bosch.ebike.app.nyon.sync.payload.model.BuiSettings;
import com.bosch.ebike.app.nyon.sync.payload.model.SettingsEnvelope;
import com.bosch.ebike.app.nyon.sync.payload.model.SyncSettings;
import com.bosch.ebike.app.nyon.sync.payload.model.UserSettings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a full sync payload JSON from local data store models.
 */
public class SyncPayloadJsonMapper extends SyncTask<JsonObject> {

    private final SyncDataStore store;

    public SyncPayloadJsonMapper(SyncDataStore store) {
        this.store = store;
    }

    public JsonObject toJson() {
        // Passes the same store to the bike mapper, so the bike entries match what
        // BikeSettingsJsonMapper.toJson would produce.
        List<BikeSettings> bikeSettings = new BikeSettingsJsonMapper(store).toBikeSettingsList();
        UserSettings userSettings = SettingsSyncTask.buildSettingsModel(store.getUserSettings());
        // Nothing is ever added to this list, so bui_settings is always sent as an empty array
        // rather than left out.
        List<BuiSettings> buiSettings = new ArrayList<>();
        SyncSettings syncSettings = new SyncSettings();
        syncSettings.setBikeSettings(bikeSettings);
        syncSettings.setBuiSettings(buiSettings);
        syncSettings.setUserSettings(userSettings);
        SettingsEnvelope envelope = new SettingsEnvelope();
        envelope.setSettings(syncSettings);
        return new Gson().toJsonTree(envelope).getAsJsonObject();
    }
}
