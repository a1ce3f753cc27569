/*
 * Accepts system data as a JSON object on POST, passes it to sendPayload, then notifies the
 * registration manager's listeners, and replies 200 with no body.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.internal.business.RegistrationManager;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the POST System Data request.
 */

public class SystemPostHandler extends JsonRequestHandler {

    private static final String TAG = SystemPostHandler.class.getSimpleName();
    private final RegistrationManager systemService;
    private final SessionController contract;

    public SystemPostHandler(RegistrationManager systemService, SessionController contract) {
        this.systemService = systemService;
        this.contract = contract;
    }

    @Override
    protected Response handleJson(String path, JsonObject body) {
        // The whole body is logged before any processing.
        AppLog.info(TAG, "_____POST SYSTEM_____\n" + body.toString());
        // The payload is handed on before the listeners are notified, so the notification always
        // follows the hand-over.
        contract.sendPayload(body);
        systemService.notifyListeners();

        return buildEmptyResponse(200, "OK");
    }
}
