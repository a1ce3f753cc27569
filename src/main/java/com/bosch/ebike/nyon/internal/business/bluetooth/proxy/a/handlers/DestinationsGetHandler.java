/*
 * Returns the full device array as a bare JSON array for a GET, unlike the delta handler, which
 * wraps it in an object with a timestamp.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;

import okhttp3.Response;

/**
 * Handler class for the GET Navigation Destinations request.
 */

public class DestinationsGetHandler extends DestinationsBaseHandler {

    private static final String TAG = DestinationsGetHandler.class.getSimpleName();

    public DestinationsGetHandler(UserDataSource navigationContract) {
        super(navigationContract);
    }

    @Override
    protected Response handleRequest() {
        // The array's own JSON text is sent directly, with no wrapping key, so its order and
        // content match what the data source returns.
        String response = navigationContract.getDeviceArray().toString();
        AppLog.info(TAG, "_____GET NAVIGATION DESTINATIONS_____\n" + response);

        return buildBytesResponse(200, "OK", "application/json", response.getBytes());
    }
}
