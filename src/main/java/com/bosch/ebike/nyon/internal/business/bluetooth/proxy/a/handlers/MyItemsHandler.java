/*
 * Lists the user's items for a GET and picks the shape from the "v" query parameter. Version 2
 * returns destinations and unfiltered routes together, and any other value returns only settings
 * entries of type NAVIGATION. Both shapes are wrapped in a "root" object.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Handler class for the GET Navigation My Items request.
 */

public class MyItemsHandler extends PathHandler {

    private static final String TAG = MyItemsHandler.class.getSimpleName();
    private UserDataSource navigationContract;

    public MyItemsHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        HttpUrl uri = HttpUrl.parse(path);
        // A missing parameter gives null. "2".equals(v) handles that without a separate check, so
        // null falls through to the version 1 branch.
        String v = uri.queryParameter("v");
        JsonArray array = navigationContract.getSettingsArray();

        String response;
        // Only the exact text "2" selects this shape; values such as "02" or "2.0" take the other
        // branch.
        if ("2".equals(v)) {
            JsonObject root = new JsonObject();
            JsonObject destinations = new JsonObject();
            // Destinations come from the device array and routes from the settings array, giving
            // {"root":{"destinations":[...],"routes":[...]}}.
            destinations.add("destinations",  navigationContract.getDeviceArray());
            destinations.add("routes", array);
            root.add("root", destinations);

            response = root.toString();
            AppLog.info(TAG, "_____GET NAVIGATION MY_ITEMS_V2_____\n" + response);
        } else {
            JsonArray result = new JsonArray();
            // Every settings element must be a JSON object, and a present "type" must be readable
            // as a string, otherwise Gson throws.
            for (JsonElement e : array) {
                JsonObject src = e.getAsJsonObject();
                // Entries without "type" are dropped. For example,
                // [{"type":"NAVIGATION"},{"type":"ROUTE"},{}] keeps only the first entry.
                if (src.has("type") && src.get("type").getAsString().equals("NAVIGATION")) {
                    result.add(src);
                }
            }

            JsonObject destinations = new JsonObject();
            destinations.add("destinations", result);
            JsonObject root = new JsonObject();
            root.add("root", destinations);

            response = root.toString();
            AppLog.info(TAG, "_____GET NAVIGATION MY_ITEMS_V1_____\n" + response);
        }

        return buildBytesResponse(200, "OK", "application/json", response.getBytes());
    }
}
