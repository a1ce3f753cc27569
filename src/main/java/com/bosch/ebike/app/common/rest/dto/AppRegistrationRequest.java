package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object used to pass data for the app registration.
 */
public class AppRegistrationRequest {

    @Expose
    @SerializedName("application")
    private String application;

    @Expose
    @SerializedName("mobile_id")
    private String mobileId;

    /**
     * Constructor for this DTO.
     *
     * @param application the application id to register
     * @param mobileId    the mobile id
     */
    public AppRegistrationRequest(final String application, final String mobileId) {
        this.application = application;
        this.mobileId = mobileId;
    }
}
