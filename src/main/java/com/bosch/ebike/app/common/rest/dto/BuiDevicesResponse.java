/*
 * Groups the device records of one JSON response into lists by key. Entries under bui27x use the
 * 27x record, while entries under bui330 and bui350 share the 3xx record. A key absent from the
 * response leaves its list null rather than empty.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuiDevicesResponse {
    @SerializedName(value = "bui27x")
    @Expose
    private List<Bui27xDevice> bui27x;
    @SerializedName(value = "bui330")
    @Expose
    private List<Bui3xxDevice> bui330;
    @SerializedName(value = "bui350")
    @Expose
    private List<Bui3xxDevice> bui350;

    public List<Bui27xDevice> getBui27x() {
        return bui27x;
    }

    public List<Bui3xxDevice> getBui330() {
        return bui330;
    }
}
