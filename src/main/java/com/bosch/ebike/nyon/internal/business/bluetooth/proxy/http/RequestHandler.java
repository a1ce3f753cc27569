/*
 * Turns a request URL and body into a Response. NULL_HANDLER is a sentinel that throws if it is
 * ever invoked; RequestRouter replaces it with a 501 response.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import okhttp3.Response;

public interface RequestHandler {
    Response handle(String endpoint, byte[] data);

    RequestHandler NULL_HANDLER = new RequestHandler() {
        @Override
        public Response handle(String endpoint, byte[] data) {
            throw new RuntimeException("The null command should not be executed");
        }
    };
}
