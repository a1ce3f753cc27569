/*
 * Groups a Bui3xxUpdate, a SystemSetDriveUnitUpdateDTO and a list of BatteryPackDTO into one Gson
 * payload under bui, drive_unit and battery_packs. The setters store references. getDriveUnit
 * returns the stored object, so callers can keep chaining its fluent setters on it.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SystemSetWithBui3xxUpdateDTO {

    @SerializedName(value = "bui")
    @Expose
    private Bui3xxUpdate bui;

    @SerializedName(value = "drive_unit")
    @Expose
    private SystemSetDriveUnitUpdateDTO driveUnit;

    @SerializedName(value = "battery_packs")
    @Expose
    private List<BatteryPackDTO> batteryPacks;

    public void setBui(Bui3xxUpdate bui) {
        this.bui = bui;
    }

    /**
     * The list is kept by reference, so entries added to it after this call also appear in the
     * payload.
     */
    public void setBatteryPacks(List<BatteryPackDTO> batteryPacks) {
        this.batteryPacks = batteryPacks;
    }

    public SystemSetDriveUnitUpdateDTO getDriveUnit() {
        return driveUnit;
    }

    public void setDriveUnit(SystemSetDriveUnitUpdateDTO driveUnit) {
        this.driveUnit = driveUnit;
    }

    @Override
    public String toString() {
        // Each part prints through its own toString, and a part never set prints as null.
        return "SystemSetWithBui3xxUpdateDTO{"
                + "bui=" + bui
                + ", batteryPacks=" + batteryPacks
                + ", driveUnit=" + driveUnit
                + '}';
    }
}
