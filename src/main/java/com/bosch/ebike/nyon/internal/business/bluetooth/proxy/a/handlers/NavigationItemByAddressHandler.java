/*
 * Reads the "address" query parameter, looks up the matching object in the user data source and
 * returns it as JSON. Without the parameter it answers 400.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Handler class for the GET Navigation Public Item request by address
 */

public class NavigationItemByAddressHandler extends PathHandler {

    private final UserDataSource navigationContract;

    public NavigationItemByAddressHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        HttpUrl uri = HttpUrl.parse(path);
        String address = uri.queryParameter("address");
        // Only an absent parameter is rejected. An empty value such as "address=" reaches the
        // lookup as an empty string.
        if (address == null) {
            return buildJsonResponse(400, "BAD REQUEST", new ErrorResponse(-20,
                    "Missing 'address' parameter"));
        }

        JsonObject object = navigationContract.getUserObject(address);
        // Status 200 is returned for whatever object the lookup gives, including an empty one.
        return buildBytesResponse(200, "OK", "application/json", object.toString().getBytes());
    }
}
