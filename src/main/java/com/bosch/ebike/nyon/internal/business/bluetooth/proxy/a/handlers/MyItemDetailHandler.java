/*
 * Looks up one item by the last segment of the request URL and returns it as JSON. It answers 403
 * when the URL has the wrong number of segments and 404 when the lookup finds nothing.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Handler class for the GET Navigation My Items details request.
 */

public class MyItemDetailHandler extends PathHandler {

    private static final String TAG = MyItemDetailHandler.class.getSimpleName();
    private final UserDataSource navigationContract;

    public MyItemDetailHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    @Override
    protected Response handlePath(String path) {
        // OkHttp parses the path as a full URL, so it must carry a scheme and host for its
        // segments to be read.
        List<String> paths = HttpUrl.parse(path).pathSegments();
        // Exactly six path segments are accepted. For example, /a/b/c/d/e/42 has six and yields id
        // "42", while five or seven segments get 403 with code -19.
        if (paths.size() != 6) {
            return buildJsonResponse(403, "FORBIDDEN",
                    new ErrorResponse(-19, "Invalid request"));
        } else {
            String id = paths.get(paths.size() - 1);
            JsonObject object = navigationContract.getDeviceField(id);

            // A null result and an object with no entries are both treated as not found.
            if (object == null ||  object.entrySet().size() == 0) {
                AppLog.info(TAG, "_____GET NAVIGATION MY_ITEMS DETAILS_____" + "no route found with id "+ id);
                return buildJsonResponse(404, "NOT FOUND",
                        new ErrorResponse(-17, "Details are not available"));
            } else {
                String response = object.toString();
                AppLog.info(TAG, "_____GET NAVIGATION MY_ITEMS DETAILS_____\n" + response);
                return buildBytesResponse(200, "OK", "application/json", response.getBytes());
            }
        }
    }
}
