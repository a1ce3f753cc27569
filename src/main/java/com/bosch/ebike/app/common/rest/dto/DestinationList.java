/*
 * Wraps a batch of destinations together with the maximum last-modified value from the same
 * response. As a primitive long, maxLastModified reads as 0 when its key is missing, while a
 * missing destinations key leaves the list null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class DestinationList {
    @SerializedName(value = "max_last_modified")
    @Expose
    private long maxLastModified;
    @SerializedName(value = "destinations")
    @Expose
    private List<Destination> destinations;

    public List<Destination> getDestinations() {
        return destinations;
    }

    public long getMaxLastModified() {
        return maxLastModified;
    }
}
