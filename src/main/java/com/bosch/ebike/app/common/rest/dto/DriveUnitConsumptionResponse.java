/*
 * Wraps the drive_unit_consumption_list array of a JSON response; the getter returns the list Gson
 * built, or null when the key is missing.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DriveUnitConsumptionResponse {

    @SerializedName("drive_unit_consumption_list")
    private List<ConsumptionReport> driveUnitConsumptionList;

    public List<ConsumptionReport> getDriveUnitConsumptionList() {
        return driveUnitConsumptionList;
    }
}
