/*
 * Ends a sync on POST by disconnecting the session controller, stopping the connection manager and
 * replying 200 with no body. The parsed body is not used.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.internal.business.ConnectionManager;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the POST Sync-Done request.
 */

public class SyncDoneHandler extends JsonRequestHandler {

    private static final String TAG = SyncDoneHandler.class.getSimpleName();

    private final ConnectionManager syncService;
    private final SessionController contract;

    public SyncDoneHandler(ConnectionManager syncService, SessionController contract) {
        this.syncService = syncService;
        this.contract = contract;
    }

    @Override
    protected Response handleJson(String path, JsonObject body) {
        AppLog.info(TAG, "_____POST SYNC DONE____\n");

        // disconnect is called before stop, and both run on every request.
        contract.disconnect();
        syncService.stop();

        // The reply does not depend on either call's outcome, unless one of them throws.
        return buildEmptyResponse(200, "OK");
    }
}
