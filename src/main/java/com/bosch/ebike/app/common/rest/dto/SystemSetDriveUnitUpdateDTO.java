/*
 * Describes a drive unit for an update request serialized by Gson. It holds identity, versions,
 * assistance limits, wheel size, service-due data, a part number and a nested
 * DriveUnitFeaturesDTO. Fluent setters each return this so callers can chain them.
 * SystemSetWithBui3xxUpdateDTO carries one as drive_unit. Every field is a boxed type, a string or
 * an object reference, so a field never set stays null and Gson's default leaves it out. toString
 * lists all fourteen fields for logs.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SystemSetDriveUnitUpdateDTO {

    /**
     * productionDate, originalSoftwareVersion, defaultWheelSize, serviceDueDate and
     * serviceDueKilometers have no setter. On an instance built with the setters they stay null
     * and only deserialization can fill them.
     */
    @SerializedName("production_date")
    @Expose
    private String productionDate;

    @SerializedName("serial_number")
    @Expose
    private String serialNumber;

    @SerializedName("type")
    @Expose
    private Integer type;

    /**
     * maxSpeedForUdam and maxAssistFactor are stored as given. Nothing here checks their range.
     */
    @SerializedName("max_speed_for_udam")
    @Expose
    private Integer maxSpeedForUdam;

    @SerializedName("max_assist_factor")
    @Expose
    private Integer maxAssistFactor;

    @SerializedName("hardware_version")
    @Expose
    private String hardwareVersion;

    @SerializedName("software_version")
    @Expose
    private String softwareVersion;

    @SerializedName("original_software_version")
    @Expose
    private String originalSoftwareVersion;

    @SerializedName("application_parameter_id")
    @Expose
    private String applicationParameterId;

    @SerializedName("default_wheel_size")
    @Expose
    private Integer defaultWheelSize;

    @SerializedName("service_due_date")
    @Expose
    private String serviceDueDate;

    @SerializedName("service_due_kilometers")
    @Expose
    private Integer serviceDueKilometers;

    @SerializedName("type_part_number")
    @Expose
    private String typePartNumber;

    /**
     * The nested features object is written as its own JSON object under features, e.g.
     * "features":{"EMTB":1} for new DriveUnitFeaturesDTO(1).
     */
    @SerializedName("features")
    @Expose
    private DriveUnitFeaturesDTO features;


    /**
     * getSerialNumber is the only getter. Other fields are read only through serialization or
     * toString.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns this for chaining. For example, new
     * SystemSetDriveUnitUpdateDTO().setSerialNumber(sn).setType(t).setFeatures(f) yields an object
     * with exactly three non-null fields. Call order does not matter because each setter writes
     * only its own field.
     */
    public SystemSetDriveUnitUpdateDTO setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setType(Integer type) {
        this.type = type;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setMaxSpeedForUdam(Integer maxSpeedForUdam) {
        this.maxSpeedForUdam = maxSpeedForUdam;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setMaxAssistFactor(Integer maxAssistFactor) {
        this.maxAssistFactor = maxAssistFactor;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setApplicationParameterId(String applicationParameterId) {
        this.applicationParameterId = applicationParameterId;
        return this;
    }

    public SystemSetDriveUnitUpdateDTO setTypePartNumber(String typePartNumber) {
        this.typePartNumber = typePartNumber;
        return this;
    }

    /**
     * Stores the reference, not a copy. Later changes to the passed features object show up in
     * this object's JSON and toString.
     */
    public SystemSetDriveUnitUpdateDTO setFeatures(DriveUnitFeaturesDTO features) {
        this.features = features;
        return this;
    }

    @Override
    public String toString() {
        // features is rendered through DriveUnitFeaturesDTO.toString, and any null field prints as
        // null.
        return "SystemSetDriveUnitUpdateDTO{"
                + "productionDate='" + productionDate + '\''
                + ", serialNumber='" + serialNumber + '\''
                + ", type=" + type
                + ", maxSpeedForUdam=" + maxSpeedForUdam
                + ", maxAssistFactor=" + maxAssistFactor
                + ", hardwareVersion='" + hardwareVersion + '\''
                + ", softwareVersion='" + softwareVersion + '\''
                + ", originalSoftwareVersion='" + originalSoftwareVersion + '\''
                + ", applicationParameterId='" + applicationParameterId + '\''
                + ", defaultWheelSize=" + defaultWheelSize
                + ", serviceDueDate='" + serviceDueDate + '\''
                + ", serviceDueKilometers=" + serviceDueKilometers
                + ", typePartNumber='" + typePartNumber + '\''
                + ", features=" + features
                + '}';
    }
}
