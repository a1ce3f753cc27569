/*
 * Turns the raw request body into a JSON object and passes it, with the path, to the subclass's
 * handleJson.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Response;

/**
 * Base class for handlers that deal with JSON requests.
 */

public abstract class JsonRequestHandler extends ResponseHandler {

    @Override
    public Response handle(String path, byte[] body) {
        // A null body is rejected with an exception instead of being treated as empty.
        if (body == null) {
            throw new IllegalArgumentException("The body shouldn't be null");
        }
        String contentStr = new String(body);
        JsonObject json = new JsonObject();
        // An empty body becomes an empty object. Non-empty text must parse as a JSON object,
        // otherwise Gson throws; a JSON array, for instance, fails in getAsJsonObject. The bytes
        // are decoded with the platform default charset.
        if (!contentStr.isEmpty()) {
            JsonElement element = new JsonParser().parse(contentStr);
            json = element.getAsJsonObject();
        }

        return handleJson(path, json);
    }

    protected abstract Response handleJson(String path, JsonObject body);
}
