/*
 * Device details parsed from JSON by Gson, exposed read-only through getters, plus a toString for
 * logging. Fields missing from the JSON stay null, or 0 for the int fields.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 Represents bike details such as component version, component configurations and information about the bike, such as 'bike type' etc.
 */
public class DriveUnitDevice {

    @Expose
    @SerializedName("device_type")
    private String deviceType;

    @Expose
    @SerializedName("device_name")
    private String deviceName;

    @Expose
    @SerializedName("software_version")
    private String softwareVersion;

    @Expose
    @SerializedName("serial_number")
    private String serialNumber;

    @Expose
    @SerializedName("encoded_serial_number")
    private String encodedSerialNumber;

    @Expose
    @SerializedName("hardware_version")
    private String hardwareVersion;

    @Expose
    @SerializedName("bike_manufacturer_name")
    private String bikeManufacturerName;

    @Expose
    @SerializedName("device_line_name")
    private String deviceLineName;

    @Expose
    @SerializedName("part_number")
    private String partNumber;

    /**
     * Primitive ints default to 0, so an absent max_speed_for_udam and an explicit 0 look the same
     * to callers; max_assist_factor behaves the same.
     */
    @Expose
    @SerializedName("max_speed_for_udam")
    private int maxSpeedForUdam;

    @Expose
    @SerializedName("max_assist_factor")
    private int maxAssistFactor;

    /**
     * One inner list per custom assistance level, each holding that level's points in order;
     * ScreenProfile writes the same custom_assistance_levels shape from AssistanceLevelPointList
     * objects.
     */
    @Expose
    @SerializedName("custom_assistance_levels")
    private List<List<PointDTO>> customAssistanceLevels;

    /**
     * Uses the same favorite_screens key and DisplayLayout type that
     * ScreenProfile.buildFavoriteScreens writes.
     */
    @Expose
    @SerializedName("favorite_screens")
    private List<DisplayLayout> favoriteScreens;

    @Expose
    @SerializedName("settings_modified_at")
    private TimestampsDTO settingsModifiedAt;

    /**
     * Kept as the raw int from is_s_pedelec rather than a boolean; it is 0 when the key is
     * missing.
     */
    @Expose
    @SerializedName("is_s_pedelec")
    private int sPedelec;

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEncodedSerialNumber() {
        return encodedSerialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getBikeManufacturerName() {
        return bikeManufacturerName;
    }

    public String getDeviceLineName() {
        return deviceLineName;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public int getMaxSpeedForUdam() {
        return maxSpeedForUdam;
    }

    public int getMaxAssistFactor() {
        return maxAssistFactor;
    }

    public List<List<PointDTO>> getCustomAssistanceLevels() {
        return customAssistanceLevels;
    }

    public List<DisplayLayout> getFavoriteScreens() {
        return favoriteScreens;
    }

    public TimestampsDTO getSettingsModifiedAt() {
        return settingsModifiedAt;
    }

    /**
     * Returns the int unchanged despite the is prefix, so callers must test its value themselves.
     */
    public int isSPedelec() {
        return sPedelec;
    }

    /**
     * The text starts with EcoDriveUnitDeviceDTO and prints favoriteScreens under the key
     * customScreens, so search logs by those names rather than the class and field names; both
     * serial numbers appear in plain text.
     */
    @Override
    public String toString() {
        return "EcoDriveUnitDeviceDTO{" +
                "deviceType='" + deviceType + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", softwareVersion=" + softwareVersion + '\'' +
                ", serialNumber=" + serialNumber + '\'' +
                ", encodedSerialNumber=" + encodedSerialNumber + '\'' +
                ", hardwareVersion=" + hardwareVersion + '\'' +
                ", bikeManufacturerName=" + bikeManufacturerName + '\'' +
                ", deviceLineName=" + deviceLineName + '\'' +
                ", partNumber=" + partNumber + '\'' +
                ", maxSpeedForUdam=" + maxSpeedForUdam + '\'' +
                ", maxAssistFactor=" + maxAssistFactor + '\'' +
                ", customAssistanceLevels=" + customAssistanceLevels + '\'' +
                ", customScreens=" + favoriteScreens + '\'' +
                ", settingsModifiedAt=" + settingsModifiedAt + '\'' +
                ", isSPedelec=" + sPedelec +
                '}';
    }
}
