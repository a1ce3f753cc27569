/*
 * Pairs a BUI serial with a part number for Gson to write as bui_serial and part_number. Both are
 * set once, in the constructor.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuiPartDTO {

    @SerializedName("bui_serial")
    @Expose
    private String buiSerial;

    @SerializedName("part_number")
    @Expose
    private String partNumber;

    public BuiPartDTO(String buiSerial, String partNumber) {
        this.buiSerial = buiSerial;
        this.partNumber = partNumber;
    }
}
