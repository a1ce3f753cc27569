package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.records.BuiSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads all persisted BUI settings and puts them into Activity entries.
 */
public class ActivitiesSyncTask extends SyncTask<com.google.gson.JsonArray> {

    private final SyncDataStore source;

    public ActivitiesSyncTask(SyncDataStore source) {
        this.source = source;
    }

    /**
     * Returns the JSON array-like representation of all persisted BUI settings.
     *
     * @return the JSON array-like representation of all persisted BUI settings
     */
    public com.google.gson.JsonArray buildActivitiesJson() {
        // One activity per stored setting, carrying only the BUI name and serial.
        List<com.bosch.ebike.app.nyon.sync.payload.model.BuiSettings> activities = new ArrayList<>();
        List<BuiSettings> settings = source.getAllBuiSettings();

        for (BuiSettings nextSetting : settings) {
            com.bosch.ebike.app.nyon.sync.payload.model.BuiSettings nextActivity = new com.bosch.ebike.app.nyon.sync.payload.model.BuiSettings();
            nextActivity.setBuiName(nextSetting.getBuiName());
            nextActivity.setBuiSerial(nextSetting.getBuiSerial());
            activities.add(nextActivity);
        }

        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Serializes the list and converts it to a JSON array; an empty store yields an empty
        // array.
        return gson.toJsonTree(activities).getAsJsonArray();
    }

}
