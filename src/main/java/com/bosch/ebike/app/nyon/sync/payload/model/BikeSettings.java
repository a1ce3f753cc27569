/*
 * Payload model for one bike's settings. The mappers fill it through its setters, and Gson reads
 * the private fields directly, writing each one under its @SerializedName key. There are no
 * getters.
 */
package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON-friendly model for bike settings sync
 */
@SuppressWarnings("unused")
public class BikeSettings {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("modified_at")
    private ModifiedTimestamps modifiedAt;
    @Expose
    @SerializedName("drive_unit_serial")
    private String driveUnitSerial;
    /**
     * The weight and wheel size fields are primitive doubles, so they default to 0.0 and are
     * serialized even when never set. A default Gson leaves out the String and list fields when
     * they are null.
     */
    @Expose
    @SerializedName("weight")
    private double weight;
    @Expose
    @SerializedName("equipment_weight")
    private double equipmentWeight;
    @Expose
    @SerializedName("wheel_size_circumference")
    private double wheelSizeCircumference;
    /**
     * BikeSettingsJsonMapper always sets both lists, empty when the record has none, so these keys
     * appear as empty arrays rather than disappearing.
     */
    @Expose
    @SerializedName("favorite_screens")
    private List<FavoriteScreen> favoriteScreens;

    @Expose
    @SerializedName("custom_assistance_levels")
    private List<CustomAssistanceLevel> customAssistanceLevels;

    public void setName(String name) {
        this.name = name;
    }

    public void setModifiedAt(ModifiedTimestamps modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setDriveUnitSerial(String driveUnitSerial) {
        this.driveUnitSerial = driveUnitSerial;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setEquipmentWeight(double equipmentWeight) {
        this.equipmentWeight = equipmentWeight;
    }

    public void setWheelSizeCircumference(double wheelSizeCircumference) {
        this.wheelSizeCircumference = wheelSizeCircumference;
    }

    public void setFavoriteScreens(List<FavoriteScreen> favoriteScreens) {
        this.favoriteScreens = favoriteScreens;
    }

    public void setCustomAssistanceLevels(List<CustomAssistanceLevel> customAssistanceLevels) {
        this.customAssistanceLevels = customAssistanceLevels;
    }
}
