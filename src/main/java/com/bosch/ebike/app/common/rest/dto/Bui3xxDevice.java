/*
 * Maps one device record from a JSON payload onto string fields by their snake_case keys, the same
 * way as the 27x record. In place of the map, capacity and sync fields, it has an address and a
 * rollout security token. Gson fills the fields by reflection, and any key absent from the payload
 * leaves its field null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bui3xxDevice {
    @Expose
    @SerializedName(value = "device_type")
    private String deviceType;
    @Expose
    @SerializedName(value = "device_name")
    private String deviceName;
    @Expose
    @SerializedName(value = "device_line_name")
    private String deviceLineName;
    @Expose
    @SerializedName(value = "serial_number")
    private String serialNumber;
    @Expose
    @SerializedName(value = "type_part_number")
    private String typePartNumber;
    @Expose
    @SerializedName(value = "software_version")
    private String softwareVersion;

    @Expose
    @SerializedName(value = "address")
    private String address;

    /**
     * Kept as plain text like the other fields and returned unchanged by its getter; toString
     * includes it in its output.
     */
    @Expose
    @SerializedName(value = "rollout_security_token")
    private String rolloutSecurityToken;

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceLineName() {
        return deviceLineName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTypePartNumber() {
        return typePartNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getRolloutSecurityToken() {
        return rolloutSecurityToken;
    }

    /**
     * Lists all eight fields. Address has no getter, so this is the only method in the class that
     * reads it.
     */
    @Override
    public String toString() {
        return "Bui3xxDeviceDTO{" +
                "deviceType='" + deviceType + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceLineName='" + deviceLineName + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", typePartNumber='" + typePartNumber + '\'' +
                ", address='" + address + '\'' +
                ", softwareVersion='" + softwareVersion +
                ", rolloutSecurityToken='" + rolloutSecurityToken +
                '}';
    }
}
