/*
 * Takes a JSON body for an activities resource and refuses paths with fewer than four segments.
 * Otherwise it passes the path and body to the session controller's saveSettings and turns the
 * boolean result into a 200 or a 500 reply.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import okhttp3.Response;
import okhttp3.HttpUrl;

public class ActivitiesHandler extends JsonRequestHandler {
    private final SessionController store;

    public ActivitiesHandler(SessionController sessionController) {
        this.store = sessionController;
    }

    /**
     * <p>Supported requests:</p>
     * <li>
     * <ul>'POST'</ul>
     * <ul>'PUT'</ul>.
     * </li>
     *
     * @param requestBody the parsed JSON request{@link n}
     * @return A 200 status OK response or an 500 INTERNAL ERROR or 400 BAD REQUEST
     */
    @Override
    protected Response handleJson(final String resourcePath, final JsonObject requestBody) {
        HttpUrl url = HttpUrl.parse(resourcePath);
        int parameters = url.pathSize();
        if (parameters < 4) {
            return this.buildJsonResponse(HttpURLConnection.HTTP_BAD_REQUEST, "BAD REQUEST",
                    new ErrorResponse(-22, "Number of parameters is less than required"));
        }

        boolean alarmUpdateSuccess = this.store.saveSettings(resourcePath, requestBody);

        if (alarmUpdateSuccess) {
            return this.buildEmptyResponse(HttpURLConnection.HTTP_OK, "OK");
        } else {
            // Code -22 is also used for the short-path reply, so only the HTTP status tells the
            // two apart.
            return this.buildJsonResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, "INTERNAL ERROR", new ErrorResponse(-22, "Post Activity data failed."));
        }
    }
}
