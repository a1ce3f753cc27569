/*
 * Returns the notification array from the user data source as a 200 JSON response for a GET,
 * ignoring the request path.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.google.gson.JsonArray;

import okhttp3.Response;

/**
 * Handler class for the GET Consumption Table request.
 */

public class ConsumptionTableGetHandler extends PathHandler {

    private static final String TAG = ConsumptionTableGetHandler.class.getSimpleName();
    private final UserDataSource navigationContract;

    public ConsumptionTableGetHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        JsonArray notifications = navigationContract.getNotificationArray();
        // A null array is answered as an empty JSON array, so the client receives "[]" with status
        // 200 rather than an error.
        String response = notifications == null ? new JsonArray().toString() : notifications.toString();

        AppLog.info(TAG, "_____GET CONSUMPTION TABLE_____\n" + response);
        // getBytes uses the platform default charset, and the Content-Length header is taken from
        // this byte count.
        return buildBytesResponse(200, "OK", "application/json", response.getBytes());
    }
}
