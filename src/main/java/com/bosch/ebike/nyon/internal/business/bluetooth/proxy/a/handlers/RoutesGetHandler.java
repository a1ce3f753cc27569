/*
 * Returns the full settings array as a bare JSON array for a GET, while the delta variant wraps it
 * in an object with a timestamp.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;

import okhttp3.Response;

/**
 * Handler class for the GET Navigation Routes request.
 */
public class RoutesGetHandler extends RoutesBaseHandler {

    private static final String TAG = RoutesGetHandler.class.getSimpleName();

    public RoutesGetHandler(UserDataSource navigationContract) {
        super(navigationContract);
    }

    @Override
    protected Response handleRequest() {
        // The array's JSON text is sent as is, with no wrapping key.
        String response = navigationContract.getSettingsArray().toString();
        AppLog.info(TAG, "_____GET NAVIGATION ROUTES_____\n" + response);

        return buildBytesResponse(200, "OK", "application/json", response.getBytes());
    }
}
