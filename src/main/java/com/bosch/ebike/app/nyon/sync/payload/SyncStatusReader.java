package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.nyon.activities.ActivitySyncer;
import com.google.gson.JsonSyntaxException;

/**
 * Provides the upload data regarding the synchronisation status of the current user, as JSON object that is
 * suitable for the sync request.
 *
 */
public class SyncStatusReader {

    private final UserManager userStore;

    private final ActivitySyncer activitySyncer;

    public SyncStatusReader(UserManager userSource, ActivitySyncer activitySyncer) {
        this.userStore = userSource;
        this.activitySyncer = activitySyncer;
    }

    /**
     * Retrieves the synchronisation status of the current user and returns it as JSON.
     *
     * @return the JSON object with the synchronisation status, or an empty object, if it cannot be retrieved
     */
    public com.google.gson.JsonObject getSyncStatusJson() {
        String currentUserEmail = userStore.getCurrentUserEmail();
        // With no current user an empty object is sent instead of null.
        if (currentUserEmail == null) {
            return new com.google.gson.JsonObject();
        }
        String jsonString = activitySyncer.toJson(currentUserEmail);
        // The marker string means no status is stored.
        if ("NO_SYNC_STATUS".equals(jsonString)) {
            return new com.google.gson.JsonObject();
        }

        // A sync status that cannot be parsed is sent as an empty object.
        com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
        try {
            // l() throws IllegalStateException when the JSON is not an object; that case is caught
            // here.
            return parser.parse(jsonString).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return new com.google.gson.JsonObject();
        }
    }

}
