package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent the fields of a Battery device in a rest response.
 */
public class Battery {

    @Expose
    @SerializedName("serial")
    private String serial;

    /**
     * Same JSON shape as BuiDevice and DriveUnit: a serial and a part number.
     */
    @Expose
    @SerializedName("part_number")
    private String partNumber;

    public String getPartNumber() {
        return partNumber;
    }

    public String getSerial() {
        return serial;
    }
}
