/*
 * Wraps a list of routes parsed from JSON together with a maximum last-modified value; both are
 * returned exactly as parsed.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent a list of routes.
 */
public class RoutesResponse {

    /**
     * Primitive long, so an absent key reads as 0.
     */
    @Expose
    @SerializedName("max_last_modified")
    private long maxLastModified;

    @Expose
    @SerializedName("routes")
    private List<Route> routes;

    public long getMaxLastModified() {
        return maxLastModified;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
