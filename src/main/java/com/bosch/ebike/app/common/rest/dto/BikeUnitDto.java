/*
 * Bike unit data that callers fill through setters and Gson writes as JSON; there are no getters.
 * Every field is @Expose, and all but bikeManufacturer are written on serialization.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents bike details such as component version, component configurations and information about the bike, such as 'bike type' etc.
 */
public class BikeUnitDto {

    @Expose
    @SerializedName("production_date")
    private String productionDate;

    @Expose
    @SerializedName("serial_number")
    private String serialNumber;

    /**
     * Boxed, so it stays null until set, and Gson by default leaves null fields out of the JSON;
     * defaultWheelSize and the String fields behave the same way.
     */
    @Expose
    @SerializedName("type")
    private Integer type;

    /**
     * Primitive int, so it is always written and sends 0 when setMaxSpeedForUdam was never called;
     * maxAssistFactor and maxMotorTorqueFactor work the same.
     */
    @Expose
    @SerializedName("max_speed_for_udam")
    private int maxSpeedForUdam;

    @Expose
    @SerializedName("max_assist_factor")
    private int maxAssistFactor;

    @Expose
    @SerializedName("hardware_version")
    private String hardwareVersion;

    @Expose
    @SerializedName("software_version")
    private String softwareVersion;

    @Expose
    @SerializedName("original_software_version")
    private String originalSoftwareVersion;

    @Expose
    @SerializedName("application_parameter_id")
    private String applicationParameterId;

    @Expose
    @SerializedName("default_wheel_size")
    private Integer defaultWheelSize;

    @Expose(serialize = false)
    @SerializedName("bike_manufacturer")
    private BikeDTO bikeManufacturer;

    @Expose
    @SerializedName("type_part_number")
    private String typePartNumber;

    @Expose
    @SerializedName("max_motor_torque_factor")
    private int maxMotorTorqueFactor;

    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setOriginalSoftwareVersion(String originalSoftwareVersion) {
        this.originalSoftwareVersion = originalSoftwareVersion;
    }

    public void setApplicationParameterId(String applicationParameterId) {
        this.applicationParameterId = applicationParameterId;
    }

    public void setBikeManufacturer(BikeDTO bikeManufacturer) {
        this.bikeManufacturer = bikeManufacturer;
    }

    public void setMaxSpeedForUdam(int maxSpeedForUdam) {
        this.maxSpeedForUdam = maxSpeedForUdam;
    }

    public void setMaxAssistFactor(int maxAssistFactor) {
        this.maxAssistFactor = maxAssistFactor;
    }

    public void setDefaultWheelSize(Integer defaultWheelSize) {
        this.defaultWheelSize = defaultWheelSize;
    }

    public void setMaxMotorTorqueFactor(int maxMotorTorqueFactor) {
        this.maxMotorTorqueFactor = maxMotorTorqueFactor;
    }

    public void setTypePartNumber(String typePartNumber) {
        this.typePartNumber = typePartNumber;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
