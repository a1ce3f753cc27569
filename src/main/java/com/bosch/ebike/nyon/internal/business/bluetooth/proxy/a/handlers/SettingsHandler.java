/*
 * Answers a settings GET using the required "filter" query parameter and builds {"settings":
 * {...}} from the user data source, with the sections the filter selects. A missing or unknown
 * filter gives 400 with code -11. Otherwise the JSON text is sent as a 200 application/json body.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.google.gson.JsonObject;

import okhttp3.Response;
import okhttp3.HttpUrl;

public class SettingsHandler extends PathHandler {
    private static final String TAG = "t";
    private final com.bosch.ebike.nyon.api.contracts.UserDataSource provider;

    public SettingsHandler(com.bosch.ebike.nyon.api.contracts.UserDataSource userDataSource) {
        this.provider = userDataSource;
    }

    @Override
    protected Response handlePath(String resourcePath) {
        // HttpUrl.parse needs an absolute http or https URL. queryParameter returns the first
        // "filter" value, or null when there is none.
        String value = HttpUrl.parse(resourcePath).queryParameter("filter");
        Response response;

        if (value != null) {
            try {
                String json = this.buildSettingsJson(value);
                AppLog.debug(TAG, "_____GET SETTINGS_____\n" + json);
                // getBytes encodes the text with the platform default charset.
                response = this.buildBytesResponse(200, "OK", "application/json", json.getBytes());
            } catch (IllegalArgumentException invalidValueException) {
                response = this.buildJsonResponse(400, "BAD REQUEST",
                        new ErrorResponse(-11,
                                "Invalid value for 'filter' parameter. " + invalidValueException.getLocalizedMessage()));
            }
        } else {
            response = this.buildJsonResponse(400, "BAD REQUEST",
                    new ErrorResponse(-11, "Parameter 'filter' is missing!"));
        }
        return response;
    }

    private String buildSettingsJson(String filterValue) {
        JsonObject settingsObject = new JsonObject();
        final JsonObject settingsTypesObject = new JsonObject();

        // find values to be used in each section
        switch (filterValue) {
            case "bike":// bike settings only
                settingsTypesObject.add("bike_settings", this.provider.getAlarmArray());
                break;
            case "user":// user settings only
                settingsTypesObject.add("user_settings", this.provider.getProfileObject());
                break;
            case "all":// all three sections
                settingsTypesObject.add("user_settings", this.provider.getProfileObject());
                settingsTypesObject.add("bike_settings", this.provider.getAlarmArray());
                // bui_settings is sent only for "all", after the user and bike sections.
                settingsTypesObject.add("bui_settings", this.provider.getActivityArray());
                break;
            default:
                throw new IllegalArgumentException("Invalid value: " + filterValue);
        }

        // construct response
        settingsObject.add("settings", settingsTypesObject);
        return settingsObject.toString();
    }
}
