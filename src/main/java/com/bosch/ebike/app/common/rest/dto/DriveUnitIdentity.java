/*
 * Pairs a drive unit's serial and part number for sending as JSON; it has no getters, so the
 * values are only read when Gson serializes the object.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a DriveUnitIdentity.
 */
public class DriveUnitIdentity {

    @Expose
    @SerializedName("drive_unit_serial")
    private String driveUnitSerial;

    @Expose
    @SerializedName("drive_unit_part_number")
    private String driveUnitPartNumber;

    /**
     * Leaves both fields null, and Gson's default null handling then omits both keys from the
     * output.
     */
    public DriveUnitIdentity() {
    }

    public DriveUnitIdentity(final String driveUnitSerial, final String driveUnitPartNumber) {
        this.driveUnitSerial = driveUnitSerial;
        this.driveUnitPartNumber = driveUnitPartNumber;
    }
}
