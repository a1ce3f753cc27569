package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.nyon.storage.SyncDataStore;
import com.bosch.ebike.app.nyon.sync.entities.BuiSettings;
import com.bosch.ebike.app.nyon.sync.payload.model.ActivityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads all persisted BUI settings and puts them into Activity entries.
 */
public class ActivitiesSyncTask extends SyncTask<com.google.gson.i> {

    private final SyncDataStore source;

    public ActivitiesSyncTask(SyncDataStore source) {
        this.source = source;
    }

    /**
     * Returns the JSON array-like representation of all persisted BUI settings.
     *
     * @return the JSON array-like representation of all persisted BUI settings
     */
    public com.google.gson.i buildActivitiesJson() {
        // One activity per stored setting, carrying only the BUI name and serial.
        List<ActivityModel> activities = new ArrayList<>();
        List<BuiSettings> settings = source.getAllBuiSettings();

        for (BuiSettings nextSetting : settings) {
            ActivityModel nextActivity = new ActivityModel();
            nextActivity.setBuiName(nextSetting.getBuiName());
            nextActivity.setBuiSerial(nextSetting.getBuiSerial());
            activities.add(nextActivity);
        }

        com.google.gson.f gson = new com.google.gson.f();
        // Serializes the list and converts it to a JSON array; an empty store yields an empty
        // array.
        return gson.a(activities).m();
    }

}
