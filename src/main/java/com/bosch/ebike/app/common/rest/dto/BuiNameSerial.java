/*
 * Pairs a device name with its serial as read from the bui_name and bui_serial JSON keys; either
 * value is null when its key is missing.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuiNameSerial {
    @SerializedName(value = "bui_name")
    @Expose
    private String buiName;
    @SerializedName(value = "bui_serial")
    @Expose
    private String buiSerial;

    public String getBuiName() {
        return buiName;
    }

    public String getBuiSerial() {
        return buiSerial;
    }
}
