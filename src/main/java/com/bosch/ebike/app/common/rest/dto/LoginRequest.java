/*
 * Login body for Gson holding username, password and mobile_id, all @Expose.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.bosch.ebike.app.common.util.SecureString;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("mobile_id")
    private String mobileId;

    public LoginRequest() {
    }

    /**
     * asString copies the SecureString into a plain String field; a null password throws
     * NullPointerException here, and the no-argument constructor leaves every field null.
     */
    public LoginRequest(String username, SecureString password, String mobileId) {
        this.username = username;
        this.password = password.asString();
        this.mobileId = mobileId;
    }
}
