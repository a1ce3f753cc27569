package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object used to pass data for the push service registration.
 */
public class PushRegistrationRequest {
    @Expose
    @SerializedName("application")
    private String application;
    @Expose
    @SerializedName("messaging_service_token")
    private String messagingServiceToken;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("platform")
    private String platform;

    /**
     * Constructor for this DTO.
     *
     * @param application          the application to register
     * @param messagingServiceType the messaging service token
     * @param language             the language code
     * @param platform             the platform name
     */
    public PushRegistrationRequest(final String application, final String messagingServiceType, final String language,
                                   final String platform) {
        this.application = application;
        this.messagingServiceToken = messagingServiceType;
        this.language = language;
        this.platform = platform;
    }
}
