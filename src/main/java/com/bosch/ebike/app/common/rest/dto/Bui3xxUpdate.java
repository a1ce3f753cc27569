/*
 * Builds an update request body for a device through chained setters. Each setter returns this, so
 * calls can be written as new Bui3xxUpdate().setSerialNumber(s).setPartNumber(p). Map version and
 * device name have no setter, so they stay null unless Gson fills them from JSON. With Gson's
 * default settings, null fields are left out when the object is serialized.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bui3xxUpdate {
    @SerializedName(value = "map_version")
    @Expose
    private String mapVersion;

    @SerializedName(value = "serial_number")
    @Expose
    private String serialNumber;

    @SerializedName(value = "device_line_name")
    @Expose
    private String deviceLineName;

    /**
     * Written under the part_number key, whereas the device records read their part number from
     * type_part_number.
     */
    @SerializedName(value = "part_number")
    @Expose
    private String partNumber;

    @SerializedName(value = "software_version")
    @Expose
    private String softwareVersion;

    @SerializedName(value = "device_name")
    @Expose
    private String deviceName;

    public Bui3xxUpdate() {
    }

    public Bui3xxUpdate setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public Bui3xxUpdate setDeviceLineName(String deviceLineName) {
        this.deviceLineName = deviceLineName;
        return this;
    }

    public Bui3xxUpdate setPartNumber(String partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    public Bui3xxUpdate setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
        return this;
    }

    /**
     * Lists all six fields, including the two that have no setter.
     */
    @Override
    public String toString() {
        return "Bui3xxUpdateDTO{" +
                "mapVersion='" + mapVersion + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", deviceLineName='" + deviceLineName + '\'' +
                ", partNumber='" + partNumber + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
