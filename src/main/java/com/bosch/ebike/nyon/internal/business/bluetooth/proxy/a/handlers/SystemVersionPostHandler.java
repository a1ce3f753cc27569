/*
 * Works like the system data POST, but first copies "linux_version" into "kss_version" and
 * "software_version" into "gss_version" inside the body object. It then sends the body and
 * notifies listeners.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.internal.business.RegistrationManager;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Handler class for the POST System Data Version request.
 */

public class SystemVersionPostHandler extends JsonRequestHandler {

    private static final String TAG = SystemVersionPostHandler.class.getSimpleName();
    private final RegistrationManager systemService;
    private final SessionController contract;

    public SystemVersionPostHandler(RegistrationManager systemService, SessionController contract) {
        this.systemService = systemService;
        this.contract = contract;
    }

    @Override
    protected Response handleJson(String path, JsonObject body) {
        AppLog.info(TAG, "_____POST SYSTEM_____\n" + body.toString());

        // The original key stays and any existing kss_version is overwritten. For example,
        // {"linux_version":"4.9"} becomes {"linux_version":"4.9","kss_version":"4.9"}.
        if (body.has("linux_version")) {
            // A value that Gson cannot read as a string, such as an object or JSON null, makes
            // getAsString throw before anything is sent.
            body.addProperty("kss_version", body.get("linux_version").getAsString());
        }

        if (body.has("software_version")) {
            body.addProperty("gss_version", body.get("software_version").getAsString());
        }

        // The changed body is what gets sent, while the log line above shows the body before the
        // copies were added.
        contract.sendPayload(body);
        systemService.notifyListeners();

        return buildEmptyResponse(200, "OK");
    }
}
