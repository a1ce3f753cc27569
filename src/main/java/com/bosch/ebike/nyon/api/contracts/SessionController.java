package com.bosch.ebike.nyon.api.contracts;

import com.google.gson.i;
import com.google.gson.n;

/**
 * Host session lifecycle, settings storage and payload exchange using Gson tree types.
 */
public interface SessionController {
    void login();

    void logout();

    boolean isActive();

    void onCreate(n container);

    void onUpdate(n container);

    void onFailure(n container);

    void onSuccess(n container);

    void onStatusMessage(int code, String message);

    boolean saveSettings(String key, n value);

    void sendPayload(n response);

    void sendRequest(i request);

    void connect();

    void disconnect();

    void onStatusChanged(int code);
}
