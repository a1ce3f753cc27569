package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Returns the device object as the sync status. An empty object is treated as "no status" rather
 * than as a valid answer.
 */
public class SyncStatusHandler extends PathHandler {
    private static final String TAG = "u";

    private UserDataSource provider;

    public SyncStatusHandler(UserDataSource userDataSource) {
        provider = userDataSource;
    }

    @Override
    protected Response handlePath(String resourcePath) {
        JsonObject currentStatus = provider.getDeviceObject();
        String json = currentStatus.toString();

        AppLog.debug(TAG, "_____GET SYNC STATUS_____\n" + json);
        AppLog.debug(TAG, "_____GET SYNC STATUS_____\n" + json);

        // An empty object gives 403 with code -12, not 200 with "{}". The body is serialised
        // before this check, so an empty status is logged all the same.
        if (this.hasStatus(currentStatus)) {
            return buildBytesResponse(200, "OK", "application/json", json.getBytes());
        } else {
            return buildJsonResponse(403, "FORBIDDEN", new ErrorResponse(-12, "Sync status is not available"));
        }
    }

    /**
     * Returns true, iff there is some data in given status.
     *
     * @param currentStatus An {@link n} with the current status
     * @return true, iff the status is not empty
     */
    private boolean hasStatus(JsonObject currentStatus) {
        // A status with at least one member counts as present, whatever the values are.
        return !currentStatus.entrySet().isEmpty();
    }
}
