/*
 * Request body for a password change, holding the old and new passwords as plain strings under
 * old_password and new_password.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.bosch.ebike.app.common.util.SecureString;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePassword {
    @Expose
    @SerializedName(value = "old_password")
    private String oldPassword;

    @Expose
    @SerializedName(value = "new_password")
    private String newPassword;

    public ChangePassword() {
    }

    /**
     * Converts both SecureString values with asString right away. A null argument throws a
     * NullPointerException before the object is returned.
     */
    public ChangePassword(SecureString oldPassword, SecureString newPassword) {
        this.oldPassword = oldPassword.asString();
        this.newPassword = newPassword.asString();
    }

    @Override
    public String toString() {
        // This string masks both passwords.
        return "ChangePasswordDTO{" +
                "newPassword='***'" +
                ", oldPassword='***'" +
                '}';
    }
}
