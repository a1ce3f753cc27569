/*
 * Receives a bike profile from JSON through Gson. It holds a name, a drive unit serial, weights, a
 * wheel circumference, a nested BikeSyncTimestampsDTO of per-section timestamps, and lists of
 * DisplayLayout and CustomAssistanceLevelDTO entries. There are no setters or constructors, so
 * values come only from deserialization, and getters just read them.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Container class to receive a bike profile via return calls.
 */
public class BikeProfileDTO {

    @SerializedName(value = "name")
    @Expose
    private String name;

    @SerializedName("modified_at")
    @Expose
    private BikeSyncTimestampsDTO modifiedAt;

    @SerializedName(value = "drive_unit_serial")
    @Expose
    private String driveUnitSerial;

    /**
     * weight is a boxed Double and stays null when the key is absent. equipmentWeight and
     * wheelSizeCircumference are primitives that become 0.0 instead, so a missing value there
     * looks the same as zero.
     */
    @SerializedName(value = "weight")
    @Expose
    private Double weight;

    @SerializedName(value = "equipment_weight")
    @Expose
    private double equipmentWeight;

    @SerializedName(value = "wheel_size_circumference")
    @Expose
    private double wheelSizeCircumference;

    /**
     * Both lists stay null when their key is absent. Their getters hand out the stored list
     * itself, so a caller that changes it changes this profile.
     */
    @SerializedName(value = "favorite_screens")
    @Expose
    private List<DisplayLayout> favoriteScreens;

    @SerializedName(value = "custom_assistance_levels")
    @Expose
    private List<CustomAssistanceLevelDTO> customAssistanceLevels;

    public String getName() {
        return name;
    }

    public BikeSyncTimestampsDTO getModifiedAt() {
        return modifiedAt;
    }

    public String getDriveUnitSerial() {
        return driveUnitSerial;
    }

    public double getEquipmentWeight() {
        return equipmentWeight;
    }

    public double getWheelSizeCircumference() {
        return wheelSizeCircumference;
    }

    public List<DisplayLayout> getFavoriteScreens() {
        return favoriteScreens;
    }

    public List<CustomAssistanceLevelDTO> getCustomAssistanceLevels() {
        return customAssistanceLevels;
    }

    public Double getWeight() {
        return weight;
    }
}
