/*
 * Request body that registers a device by serial number, map version, names, part number and
 * software version, all sent as strings under snake_case keys.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceRegistration {
    @SerializedName(value = "serial_number")
    @Expose
    private String serialNumber;
    @SerializedName(value = "map_version")
    @Expose
    private String mapVersion;
    @SerializedName(value = "device_name")
    @Expose
    private String deviceName;
    @SerializedName(value = "device_line_name")
    @Expose
    private String deviceLineName;
    @SerializedName(value = "part_number")
    @Expose
    private String partNumber;
    @SerializedName(value = "software_version")
    @Expose
    private String softwareVersion;

    public DeviceRegistration() {
    }

    /**
     * All six parameters are Strings, so passing them in the wrong order still compiles and sends
     * the values under the wrong keys. The no-argument form leaves every field null.
     */
    public DeviceRegistration(String serialNumber, String mapVersion, String deviceName, String deviceLineName, String partNumber, String softwareVersion) {
        this.serialNumber = serialNumber;
        this.mapVersion = mapVersion;
        this.deviceName = deviceName;
        this.deviceLineName = deviceLineName;
        this.partNumber = partNumber;
        this.softwareVersion = softwareVersion;
    }
}
