/*
 * Registration body for Gson with names, email, password, language settings, units and mobile id.
 * The public constructor fills every field, while the no-argument one leaves them all null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.SecureString;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegistrationRequest {

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("language_confirmed")
    private Integer languageConfirmed;

    @Expose
    @SerializedName("units")
    private String units;

    @Expose
    @SerializedName("mobile_id")
    private String mobileId;

    public RegistrationRequest() {
    }

    public RegistrationRequest(String firstName, String lastName, String email, SecureString password, String language, Integer languageConfirmed, String mobileId) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        // A null password throws NullPointerException here, before language, units and mobileId
        // are assigned.
        this.password = password.asString();
        this.language = language;
        this.languageConfirmed = languageConfirmed;
        // Units are not a parameter; they come from AppUtils.isRegionSupported() at construction,
        // where true gives "metric" and false gives "imperial".
        if (AppUtils.isRegionSupported()) {
            units = "metric";
        } else {
            units = "imperial";
        }
        this.mobileId = mobileId;
    }
}
