/*
 * Request body with one password field, copied from a SecureString; a null SecureString throws
 * NullPointerException, and the no-argument constructor leaves it null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.bosch.ebike.app.common.util.SecureString;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PasswordRequest {

    @Expose
    @SerializedName("password")
    private String password;

    public PasswordRequest() {
    }

    public PasswordRequest(SecureString password) {
        this.password = password.asString();
    }
}
