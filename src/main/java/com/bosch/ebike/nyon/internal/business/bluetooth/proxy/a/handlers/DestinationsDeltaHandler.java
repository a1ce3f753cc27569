/*
 * Builds a destinations delta as one JSON object. It holds the device array under "destinations"
 * and, only when the timestamp is positive, that timestamp under "max_last_modified".
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the GET Navigation Destinations Delta request.
 */

public class DestinationsDeltaHandler extends DestinationsBaseHandler {

    private static final String TAG = DestinationsDeltaHandler.class.getSimpleName();

    public DestinationsDeltaHandler(UserDataSource navigationContract) {
        super(navigationContract);
    }

    @Override
    protected Response handleRequest() {
        JsonArray devices = navigationContract.getDeviceArray();
        long lastTimestamp = navigationContract.getTimestamp();

        JsonObject data = new JsonObject();
        // If the array is null, Gson stores JSON null, so the "destinations" key is always
        // present.
        data.add("destinations", devices);

        // Zero or negative timestamps are left out. For example, a timestamp of 0 gives
        // {"destinations":[...]} with no max_last_modified field.
        if (lastTimestamp > 0) {
            data.addProperty("max_last_modified", lastTimestamp);
        }

        String response = data.toString();
        AppLog.info(TAG, "_____GET NAVIGATION DESTINATIONS_____\n" + response);

        return buildBytesResponse(200, "OK", "application/json", response.getBytes());
    }
}
