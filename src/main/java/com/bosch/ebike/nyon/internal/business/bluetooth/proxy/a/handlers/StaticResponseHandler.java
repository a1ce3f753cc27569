/*
 * Returns the same error reply for every request, built from the status code, message and error
 * object fixed at construction.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;

import okhttp3.Response;

/**
 *  Handler class for a static error response
 */

public class StaticResponseHandler extends ResponseHandler {

    private final int statusCode;
    private final String statusMessage;
    private final ErrorResponse error;

    public StaticResponseHandler(final int statusCode, final String statusMessage,
            final ErrorResponse error) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.error = error;
    }

    @Override
    public Response handle(String path, byte[] body) {
        // Path and body are ignored, so every request routed here gets this identical reply.
        return buildJsonResponse(statusCode, statusMessage, error);
    }
}
