/*
 * Answers a GET by serializing the user data source's map with Gson and returning it as a 200 JSON
 * body. The request path is not read.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.google.gson.Gson;

import java.util.Map;

import okhttp3.Response;

/**
 * Handler class for the GET App Version request.
 */

public class AppVersionGetHandler extends PathHandler {

    private static final String TAG = AppVersionGetHandler.class.getSimpleName();
    private UserDataSource navigationContract;

    public AppVersionGetHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        // The map is serialized as it stands, so its keys and values decide the JSON fields. An
        // empty map yields "{}".
        Map<String, Object> map = navigationContract.getUserMap();
        String version = new Gson().toJson(map);
        AppLog.info(TAG, "_____GET APP VERSION_____\n" + version);

        return buildBytesResponse(200, "OK", "application/json", version.getBytes());
    }
}
