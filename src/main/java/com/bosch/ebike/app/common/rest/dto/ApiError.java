/*
 * Holds one error entry parsed from a backend error response, read through two getters and
 * rendered by toString for logging or display.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a single backend error.
 */
public class ApiError {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("code")
    private Integer code;

    public String getMessage() {
        return message;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Uses %s for both values, so a missing code or message prints as null; code 7 with
        // message "bad" gives "Error code=7 message=bad".
        return String.format("Error code=%s message=%s", getCode(), getMessage());
    }
}
