/*
 * Takes a posted status report and forwards its JSON sections to the session controller. It calls
 * login or connect only when operation_mode switches into or out of "onboard", and it always
 * replies 200 with an empty body.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import okhttp3.Response;

public class BuiStatusHandler extends JsonRequestHandler {
    private static final String TAG = "z";

    /**
     * The flag is static, so all instances share it, including the one per API version that the
     * router registers. It starts false, so a first report that is not "onboard" triggers neither
     * call.
     */
    private static boolean onboardActive;

    private final SessionController store;

    public BuiStatusHandler(SessionController sessionController) {
        this.store = sessionController;
    }

    /**
     * <p>Supported requests:</p>
     * <li>
     * <ul>'POST'</ul>.
     * </li>
     *
     * @param requestBody the parsed JSON request{@link n}
     * @return A 200 status OK response
     */
    @Override
    protected Response handleJson(final String resourcePath, final JsonObject requestBody) {
        AppLog.debug(TAG, "_____POST STATUS BUI_____\n" + requestBody.toString());

        // Each key read with get here is required: Gson returns null for a missing key, and the
        // chained call then throws NullPointerException.
        this.store.onSuccess(requestBody.get("bui_settings").getAsJsonObject());
        this.store.onFailure(requestBody.get("navigation_range").getAsJsonObject());

        final int batteryLevel = requestBody.get("battery_level").getAsInt();
        this.store.onStatusChanged(batteryLevel);

        if (requestBody.has("drive_unit_serial")) {
            final String deviceName = requestBody.get("drive_unit_serial").getAsString();
            this.store.onStatusMessage(batteryLevel, deviceName);
        }

        this.store.onUpdate(requestBody.get("track_history").getAsJsonObject());
        final String operation = requestBody.get("operation_mode").getAsString();
        // Example: the reports onboard, onboard, other give one login on the first and one connect
        // on the third.
        if ("onboard".equals(operation)) {
            if (!onboardActive) {
                this.store.login();
                onboardActive = true;
            }
        } else {
            if (onboardActive) {
                this.store.connect();
                onboardActive = false;
            }
        }

        return this.buildEmptyResponse(HttpURLConnection.HTTP_OK, "OK");
    }

}
