/*
 * Serves the config object from the user data source as JSON for a GET, or a 404 error when there
 * is none. The request path is ignored.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the GET Dashboard request.
 */

public class DashboardGetHandler extends PathHandler {

    private static final String TAG = DashboardGetHandler.class.getSimpleName();
    private final UserDataSource navigationContract;

    public DashboardGetHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        JsonObject config = navigationContract.getConfigObject();
        // Only a null config counts as unavailable. An empty object is still sent as "{}" with
        // status 200.
        if (config != null) {
            String response = config.toString();
            AppLog.info(TAG, "_____GET DASHBOARD DATA_____\n" + response);
            return buildBytesResponse(200, "OK", "application/json", response.getBytes());
        } else {
            // The same 404 status and error code -17 are returned when item details are missing,
            // so clients see one code for absent data.
            return buildJsonResponse(404, "NOT FOUND",
                    new ErrorResponse(-17, "Dashboard data is currently unavailable."));
        }
    }
}
