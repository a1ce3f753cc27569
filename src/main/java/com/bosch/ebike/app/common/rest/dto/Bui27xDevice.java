/*
 * Holds one device record read from JSON, with every field kept as the raw string the payload
 * carried and mapped from its snake_case key by Gson's SerializedName. Nothing here parses or
 * checks the values, so numbers such as capacity and times such as last_synced stay text, and a
 * key missing from the payload leaves its field null. The class has no setters and no constructor
 * that takes arguments, so Gson fills the fields by reflection and callers only read them through
 * the getters and toString.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Each of the eleven fields carries Expose, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation still reads and writes all of them.
 */
public class Bui27xDevice {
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
    @SerializedName(value = "encoded_serial_number")
    private String encodedSerialNumber;
    @Expose
    @SerializedName(value = "map_version")
    private String mapVersion;
    @Expose
    @SerializedName(value = "capacity")
    private String capacity;
    @Expose
    @SerializedName(value = "last_synced")
    private String lastSynced;
    @Expose
    @SerializedName(value = "activities_uploaded_until")
    private String activitiesUploadedUntil;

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

    public String getEncodedSerialNumber() {
        return encodedSerialNumber;
    }

    public String getMapVersion() {
        return mapVersion;
    }

    /**
     * Returned exactly as received, so a caller that needs a number must parse it and handle null
     * or non-numeric text itself.
     */
    public String getCapacity() {
        return capacity;
    }

    public String getLastSynced() {
        return lastSynced;
    }

    public String getActivitiesUploadedUntil() {
        return activitiesUploadedUntil;
    }

    /**
     * Builds a one-line dump of all eleven fields for logging; string concatenation prints a null
     * field as the word null.
     */
    @Override
    public String toString() {
        return "Bui27xDeviceDTO{" +
            "deviceType='" + deviceType + '\'' +
            ", deviceName='" + deviceName + '\'' +
            ", deviceLineName='" + deviceLineName + '\'' +
            ", serialNumber='" + serialNumber + '\'' +
            ", typePartNumber='" + typePartNumber + '\'' +
            ", softwareVersion='" + softwareVersion + '\'' +
            ", encodedSerialNumber='" + encodedSerialNumber + '\'' +
            ", mapVersion='" + mapVersion + '\'' +
            ", capacity=" + capacity +
            '\'' + ", lastSynced='" + lastSynced + '\'' +
            ", activitiesUploadedUntil=" + activitiesUploadedUntil +
            '}';
    }
}
