package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent the fields of a Ebike Device in a rest response.
 */
public class Ebike {

    @Expose
    @SerializedName("drive_unit")
    private DriveUnit driveUnit;

    /**
     * Lists are null when the key is absent, so check them before iterating.
     */
    @Expose
    @SerializedName("buis")
    private List<BuiDevice> buis;

    @Expose
    @SerializedName("batteries")
    private List<Battery> batteries;

    public List<BuiDevice> getBuis() {
        return buis;
    }

    public DriveUnit getDriveUnit() {
        return driveUnit;
    }

    public List<Battery> getBatteries() {
        return batteries;
    }
}
