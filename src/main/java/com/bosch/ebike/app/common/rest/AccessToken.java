/*
 * Immutable pair of a token string and its lifecycle state, created only through the four factory
 * methods since the constructor is private; Gson stores the fields as "accessToken" and "state".
 */
package com.bosch.ebike.app.common.rest;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

public final class AccessToken {

    public enum State {
        @Keep VALIDATED,
        @Keep NOT_VALIDATED,
        @Keep RENEWING,
        @Keep NO_SESSION
    }

    public static AccessToken createValidated(String token) {
        return new AccessToken(token, AccessToken.State.VALIDATED);
    }

    public static AccessToken createNotValidated(String token) {
        return new AccessToken(token, AccessToken.State.NOT_VALIDATED);
    }

    public static AccessToken createRenewing(String token) {
        return new AccessToken(token, AccessToken.State.RENEWING);
    }

    public static AccessToken createNoSession() {
        // The no-session token carries a null string.
        return new AccessToken(null, AccessToken.State.NO_SESSION);
    }

    @SerializedName("accessToken")
    private final String token;

    @SerializedName("state")
    private final State state;

    public String getToken() {
        return token;
    }

    public State getState() {
        return state;
    }

    private AccessToken(String token, State state) {
        this.token = token;
        this.state = state;
    }
}
