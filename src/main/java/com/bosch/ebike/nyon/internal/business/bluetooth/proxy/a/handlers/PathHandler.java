package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import okhttp3.Response;

/**
 * Base class for all handlers that only depend on the request path.
 */

public abstract class PathHandler extends ResponseHandler {

    /**
     * Ignores the request body; subclasses see only the path.
     */
    @Override
    public Response handle(String path, byte[] body) {
        return handlePath(path);
    }

    protected abstract Response handlePath(String path);
}
