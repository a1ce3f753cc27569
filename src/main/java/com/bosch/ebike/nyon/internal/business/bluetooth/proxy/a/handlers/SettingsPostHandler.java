/*
 * Parses the POST body as a JSON array, forwards it to sendRequest and replies 200 with no body.
 * It extends ResponseHandler directly because JsonRequestHandler accepts only JSON objects.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.Response;

/**
 * Handler class for the POST Bike Settings request.
 */

public class SettingsPostHandler extends ResponseHandler {

    private final SessionController contract;

    public SettingsPostHandler(SessionController contract) {
        this.contract = contract;
    }

    @Override
    public Response handle(String path, byte[] body) {
        if (body == null) {
            throw new IllegalArgumentException("The body shouldn't be null");
        }

        String contentStr = new String(body);
        JsonArray json = new JsonArray();
        // An empty body becomes an empty array that is still forwarded. Non-empty text that is not
        // a JSON array makes Gson throw.
        if (!contentStr.isEmpty()) {
            JsonElement element = new JsonParser().parse(contentStr);
            json = element.getAsJsonArray();
        }

        return saveSettings(json);
    }

    private Response saveSettings(final JsonArray json) {
        contract.sendRequest(json);

        // The reply is the same empty 200 whatever sendRequest does with the array, unless that
        // call throws.
        return buildEmptyResponse(200, "OK");
    }
}
