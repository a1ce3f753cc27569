package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.user.model.License;

import java.util.List;

/**
 * Reads the user models, so that they can be sent to the portal.
 */
public class UserModelsSyncTask extends SyncTask<com.google.gson.JsonArray> {

    private final Persister repository;

    public UserModelsSyncTask(Persister repository) {
        this.repository = repository;
    }

    /**
     * Returns the JSON array-like representation of the user models.
     *
     * @return the JSON array-like representation of the user models
     */
    public com.google.gson.JsonArray getUserModelsJson() {

        // Serializes whatever the repository returns; an empty list gives an empty JSON array.
        List<License> licenses = repository.getLicenses();

        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.toJsonTree(licenses).getAsJsonArray();

    }

}
