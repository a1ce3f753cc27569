/*
 * Contract for session control: login and logout, connect and disconnect, lifecycle callbacks
 * taking Gson JsonObject containers, status codes and messages, saving settings by key, and
 * sending JSON payloads or request arrays. Reached through FrameworkContracts and NyonContext.
 */
package com.bosch.ebike.nyon.api.contracts;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public interface SessionController {
    void login();

    void logout();

    boolean isActive();

    void onCreate(JsonObject container);

    void onUpdate(JsonObject container);

    void onFailure(JsonObject container);

    void onSuccess(JsonObject container);

    void onStatusMessage(int code, String message);

    boolean saveSettings(String key, JsonObject value);

    void sendPayload(JsonObject response);

    void sendRequest(JsonArray request);

    void connect();

    void disconnect();

    void onStatusChanged(int code);
}
