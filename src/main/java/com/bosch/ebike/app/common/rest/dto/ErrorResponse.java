package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Transfer Object that represent a list of backend errors.
 */
public class ErrorResponse {

    /**
     * Starts as an empty list, so a body without "errors" still gives a non-null list, provided
     * Gson leaves the initializer in place.
     */
    @Expose
    @SerializedName("errors")
    private List<ApiError> errors = new ArrayList<>();

    public List<ApiError> getErrors() {
        return errors;
    }
}
