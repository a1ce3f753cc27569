/*
 * Receives one sync response: changed trip headers, the ids of deleted trips, and a
 * new_max_last_modified value. Gson fills it, and the getters return the fields as they are.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Container class to receive the headers sync list via json return codes.
 * {
 * "headers": [
 * ...
 * ],
 * "deleted_ids": [
 * ...
 * ],
 * "new_max_last_modified": ...
 * }
 */
public class TripHeadersSyncDTO {

    /**
     * The explicit null matches the field default. A response without the key leaves the list
     * null, so callers must check it before iterating.
     */
    @SerializedName(value = "headers")
    @Expose
    private List<TripHeaderDTO> headers = null;

    @SerializedName(value = "deleted_ids")
    @Expose
    private List<Long> deletedIds = null;

    /**
     * A boxed Long that stays null when the response omits it, rather than defaulting to 0.
     */
    @SerializedName(value = "new_max_last_modified")
    @Expose
    private Long newMaxLastModified;

    public List<TripHeaderDTO> getHeaders() {
        return headers;
    }

    public List<Long> getDeletedIds() {
        return deletedIds;
    }

    public Long getNewMaxLastModified() {
        return newMaxLastModified;
    }
}
