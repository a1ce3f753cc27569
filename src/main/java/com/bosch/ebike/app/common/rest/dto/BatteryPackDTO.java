/*
 * Holds one battery pack's identity and version data and maps each field to a snake_case JSON key
 * for Gson through @SerializedName. Callers build it with fluent setters that each return this, so
 * calls can be chained in any order. Lists of it travel inside SystemSetDTO and
 * SystemSetWithBui3xxUpdateDTO. toString renders all seven fields for logging.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatteryPackDTO {

    /**
     * The production date stays a raw string. Nothing here parses or checks its format.
     */
    @SerializedName("production_date")
    @Expose
    private String productionDate;

    @SerializedName("serial_number")
    @Expose
    private String serialNumber;

    /**
     * The type is a boxed Integer, so an unset type stays null rather than 0. Under Gson's default
     * settings a null field is left out of the JSON.
     */
    @SerializedName("type")
    @Expose
    private Integer type;

    @SerializedName("type_part_number")
    @Expose
    private String typePartNumber;

    /**
     * hardwareVersion and originalSoftwareVersion have no setter. On an instance built with the
     * setters they stay null, and only deserialization fills them.
     */
    @SerializedName("hardware_version")
    @Expose
    private String hardwareVersion;

    @SerializedName("software_version")
    @Expose
    private String softwareVersion;

    @SerializedName("original_software_version")
    @Expose
    private String originalSoftwareVersion;

    /**
     * Returns this so calls chain, e.g. new BatteryPackDTO().setSerialNumber(s).setType(t). Each
     * setter writes only its own field.
     */
    public BatteryPackDTO setProductionDate(String productionDate) {
        this.productionDate = productionDate;
        return this;
    }

    public BatteryPackDTO setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public BatteryPackDTO setType(Integer type) {
        this.type = type;
        return this;
    }

    public BatteryPackDTO setTypePartNumber(String typePartNumber) {
        this.typePartNumber = typePartNumber;
        return this;
    }

    public BatteryPackDTO setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
        return this;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null, e.g. serialNumber='null', so an unset field can be
        // told apart from an empty one.
        return "BatteryPackDTO{"
                + "productionDate='" + productionDate + '\''
                + ", serialNumber='" + serialNumber + '\''
                + ", type=" + type
                + ", typePartNumber='" + typePartNumber + '\''
                + ", hardwareVersion='" + hardwareVersion + '\''
                + ", softwareVersion='" + softwareVersion + '\''
                + ", originalSoftwareVersion='" + originalSoftwareVersion + '\''
                + '}';
    }
}
