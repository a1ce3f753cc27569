/*
 * Links a drive unit serial to its list of consumption entries. Neither field carries Expose, so
 * both are read only when Gson is not limited to exposed fields.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConsumptionReport {
    @SerializedName(value = "drive_unit_serial")
    private String driveUnitSerial;

    @SerializedName(value = "consumptions")
    private List<ConsumptionEntry> consumptions;

    public String getDriveUnitSerial() {
        return driveUnitSerial;
    }

    public List<ConsumptionEntry> getConsumptions() {
        return consumptions;
    }
}
