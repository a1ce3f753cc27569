/*
 * Carries an application message with a payload, a timestamp and a type, all strings set once by
 * the constructor for Gson to serialize.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Container class to send an application payload message.
 */
public class MessageDTO {

    @SerializedName(value = "payload")
    private String payload;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("type")
    private String type;

    /**
     * The arguments are stored as given. Neither the timestamp format nor the type value is
     * checked.
     */
    public MessageDTO(String payload, String timestamp, String type) {
        this.payload = payload;
        this.timestamp = timestamp;
        this.type = type;
    }
}
