/*
 * Carries four identity and version strings of a battery pack parsed from JSON. The getters return
 * them unchanged, and toString lists all four in one labelled line.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent the fields of a BatteryPackDevice.
 */
public class BatteryPackDevice {

    /**
     * Each of these strings stays null when its key is absent from the parsed JSON.
     */
    @Expose
    @SerializedName("software_version")
    private String softwareVersion;

    @Expose
    @SerializedName("serial_number")
    private String serialNumber;

    @Expose
    @SerializedName("hardware_version")
    private String hardwareVersion;

    @Expose
    @SerializedName("part_number")
    private String partNumber;

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getPartNumber() {
        return partNumber;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes and prints null as 'null', so a missing serial shows
        // as serialNumber='null'.
        return "AppBatteryPackDeviceDTO{" +
            "softwareVersion='" + softwareVersion + '\'' +
            ", serialNumber='" + serialNumber + '\'' +
            ", hardwareVersion='" + hardwareVersion + '\'' +
            ", partNumber='" + partNumber + '\'' +
            '}';
    }
}
