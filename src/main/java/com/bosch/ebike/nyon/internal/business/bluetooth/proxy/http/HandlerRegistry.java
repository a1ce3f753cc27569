/*
 * Lookup table from Endpoint to RequestHandler, backed by the map passed to the constructor, which
 * register writes into.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import java.util.HashMap;

public class HandlerRegistry {
    private HashMap<Endpoint, RequestHandler> handlers;

    public HandlerRegistry(HashMap<Endpoint, RequestHandler> handlers) {
        this.handlers = handlers;
    }

    public void register(Endpoint endpoint, RequestHandler handler) {
        handlers.put(endpoint, handler);
    }

    public RequestHandler getHandler(Endpoint protocolCommand) {
        RequestHandler command = handlers.get(protocolCommand);
        // A missing entry returns the NULL_HANDLER sentinel rather than null, so callers compare
        // against it instead of checking for null.
        return command != null ? command : RequestHandler.NULL_HANDLER;
    }
}
