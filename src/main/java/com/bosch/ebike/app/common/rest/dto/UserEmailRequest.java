/*
 * Request body carrying an email address and a language, both set only by the constructor.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserEmailRequest {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("language")
    private String language;

    public UserEmailRequest(String email, String language) {
        this.email = email;
        this.language = language;
    }

}
