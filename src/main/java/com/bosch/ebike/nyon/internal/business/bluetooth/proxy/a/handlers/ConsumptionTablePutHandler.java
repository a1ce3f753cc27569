/*
 * Accepts a PUT whose body the base class has already parsed into a JSON object. It hands that
 * object to the session controller's onCreate and replies with an empty JSON object.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the PUT Consumption Table request.
 */

public class ConsumptionTablePutHandler extends JsonRequestHandler {

    private static final String TAG = ConsumptionTablePutHandler.class.getSimpleName();
    private final SessionController contract;

    public ConsumptionTablePutHandler(SessionController contract) {
        this.contract = contract;
    }

    @Override
    protected Response handleJson(String path, JsonObject body) {
        AppLog.info(TAG, "_____PUT CONSUMPTION TABLE_____\n" + body.toString());
        // The body is passed on unchanged. An empty request body arrives here as an empty object,
        // not null.
        contract.onCreate(body);
        JsonObject json = new JsonObject();

        // The reply body is always the text "{}" with status 200, whatever onCreate does.
        return buildBytesResponse(200, "OK", "application/json", json.toString().getBytes());
    }
}
