package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.api.contracts.UserDataSource;

import okhttp3.Response;

/**
 * Base handler class for either performing a full sync or a delta sync for navigation
 * destinations.
 */

public abstract class DestinationsBaseHandler extends PathHandler {

    protected final UserDataSource navigationContract;

    public DestinationsBaseHandler(UserDataSource navigationContract) {
        this.navigationContract = navigationContract;
    }

    /**
     * The path is ignored; full and delta variants differ only in how they build the body.
     */
    @Override
    protected Response handlePath(String path) {
        return handleRequest();
    }

    protected abstract Response handleRequest();
}
