/*
 * Answers a GET with the history array wrapped in an object under the key "root". The request path
 * is not read.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the GET Licenses request.
 */

public class LicensesGetHandler extends PathHandler {

    private static final String TAG = LicensesGetHandler.class.getSimpleName();
    private final UserDataSource navigationContract;

    public LicensesGetHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        JsonObject root = new JsonObject();
        // Wrapping gives {"root":[...]}. If the array is null, Gson stores JSON null and the reply
        // becomes {"root":null} instead of failing.
        root.add("root", navigationContract.getHistoryArray());
        String response = root.toString();
        AppLog.info(TAG, "_____GET LICENSES_____\n" + response);

        return buildBytesResponse(200, "OK", "application/json", response.getBytes());
    }
}
