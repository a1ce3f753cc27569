/*
 * Receives a system set from JSON: a BuiDeviceInfo, a drive unit as BikeUnitDto, and a list of
 * BatteryPackDTO. Gson fills all three, and only bui has a getter.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents the system set resource.
 */
public class SystemSetDTO {

    @SerializedName(value = "bui")
    @Expose
    private BuiDeviceInfo bui;

    @SerializedName(value = "drive_unit")
    @Expose
    private BikeUnitDto driveUnit;

    @SerializedName(value = "battery_packs")
    @Expose
    private List<BatteryPackDTO> batteryPacks;

    public BuiDeviceInfo getBui() {
        return bui;
    }
}
