/*
 * Completes a registration sync. If the session controller reports active, it releases the
 * connection manager and replies 200 with no body; otherwise it replies 500 with code -14. The
 * parsed body is not read.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.internal.business.ConnectionManager;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the POST Sync-Done-Registration request.
 */

public class RegistrationSyncHandler extends JsonRequestHandler {

    private static final String TAG = RegistrationSyncHandler.class.getSimpleName();

    private ConnectionManager syncService;
    private SessionController contract;

    public RegistrationSyncHandler(ConnectionManager syncService, SessionController contract) {
        this.syncService = syncService;
        this.contract = contract;
    }

    @Override
    protected Response handleJson(String path, JsonObject body) {
        // The base class has already parsed the body, so malformed JSON throws before this check
        // is reached.
        if (contract.isActive()) {
            // release runs only on the success path. An inactive session leaves the connection
            // manager untouched.
            syncService.release();
            AppLog.info(TAG, "POST REGISTRATION SYNC DONE____\n");
            return buildEmptyResponse(200, "OK");
        } else {
            return buildJsonResponse(500, "INTERNAL ERROR",
                    new ErrorResponse(-14, "Registration failed."));
        }
    }
}
