/*
 * Receives the details of one ride from JSON. It holds summary figures such as calories, speeds,
 * heart rate, cadence and elevation, time series as nested Double arrays, an assistance level
 * breakdown, and decoded serial and part numbers of the BUI and the drive unit. Gson fills it, and
 * the class has only getters. getCoordinates alone guards against null by returning an empty
 * array. Every other array or list getter returns its field as it is, which may be null.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents the ride details resource.
 */
public class RideDetailsDTO {

    /**
     * The coordinates use three levels of nesting. Nothing here checks the shape or length of the
     * inner arrays.
     */
    @SerializedName(value = "coordinates")
    @Expose
    private Double[][][] coordinates;

    /**
     * The primitive double summaries default to 0.0 when their key is absent, so a missing value
     * cannot be told from a real zero.
     */
    @SerializedName(value = "calories")
    @Expose
    private double calories;

    @SerializedName(value = "avg_speed")
    @Expose
    private double avgSpeed;

    @SerializedName(value = "max_speed")
    @Expose
    private double maxSpeed;

    @SerializedName(value = "avg_heart_rate")
    @Expose
    private double avgHeartRate;

    @SerializedName(value = "avg_cadence")
    @Expose
    private double avgCadence;

    /**
     * The elevation values are boxed, so an absent key leaves null and callers must null-check
     * before unboxing.
     */
    @SerializedName(value = "elevation_gain")
    @Expose
    private Double elevationGain;

    @SerializedName(value = "elevation_loss")
    @Expose
    private Double elevationLoss;

    @SerializedName(value = "id")
    @Expose
    private long id;

    /**
     * Each time series is a two-level Double array, stored and returned without copying or
     * validation.
     */
    @SerializedName(value = "portal_altitudes")
    @Expose
    private Double[][] portalAltitudes;

    @SerializedName(value = "speed")
    @Expose
    private Double[][] speed;

    @SerializedName(value = "cadence")
    @Expose
    private Double[][] cadence;

    @SerializedName(value = "power_output")
    @Expose
    private Double[][] powerOutput;

    @SerializedName(value = "status")
    @Expose
    private int status;

    @SerializedName(value = "heart_rate")
    @Expose
    private Double[][] heartRate;

    @SerializedName(value = "total_driver_consumption_percentage")
    @Expose
    private double totalDriverConsumptionPercentage;

    @SerializedName(value = "total_battery_consumption_percentage")
    @Expose
    private double totalBatteryConsumptionPercentage;

    @SerializedName(value = "insignificant_assistance_level_percentages_sum")
    @Expose
    private double insignificantAssistanceLevelPercentagesSum;

    /**
     * The list stays null when the key is absent. Its getter returns the stored list itself.
     */
    @SerializedName(value = "significant_assistance_level_percentages")
    @Expose
    private List<LevelSetting> significantAssistanceLevelPercentages;

    @SerializedName(value = "bui_decoded_serial_number")
    @Expose
    private String buiDecodedSerialNumber;

    @SerializedName(value = "bui_decoded_part_number")
    @Expose
    private String buiDecodedPartNumber;

    @SerializedName(value = "drive_unit_decoded_serial_number")
    @Expose
    private String driveUnitDecodedSerialNumber;

    @SerializedName(value = "drive_unit_decoded_part_number")
    @Expose
    private String driveUnitDecodedPartNumber;

    /**
     * A null field yields new Double[0][][], whose length is 0, so callers can loop without a null
     * check. Otherwise clone() copies only the outer array. Replacing result[0] leaves this object
     * unchanged, but writing result[0][0][0] changes the shared inner arrays here too.
     */
    public Double[][][] getCoordinates() {
        if (coordinates != null) {
            final Double[][][] coordinates1 = coordinates.clone();
            return coordinates1;
        }

        return new Double[0][][];
    }

    public double getCalories() {
        return calories;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAvgHeartRate() {
        return avgHeartRate;
    }

    public double getAvgCadence() {
        return avgCadence;
    }

    public Double getElevationGain() {
        return elevationGain;
    }

    public Double getElevationLoss() {
        return elevationLoss;
    }


    public long getId() {
        return id;
    }

    /**
     * Returns the stored array, not a copy, so writes through it change this object. It is null
     * when the key was absent.
     */
    public Double[][] getPortalAltitudes() {
        return portalAltitudes;
    }

    public Double[][] getSpeed() {
        return speed;
    }

    public Double[][] getCadence() {
        return cadence;
    }

    public Double[][] getPowerOutput() {
        return powerOutput;
    }

    /**
     * status is a primitive int and reads 0 when the key is missing.
     */
    public int getStatus() {
        return status;
    }

    public Double[][] getHeartRate() {
        return heartRate;
    }

    public double getTotalDriverConsumptionPercentage() {
        return totalDriverConsumptionPercentage;
    }

    public double getTotalBatteryConsumptionPercentage() {
        return totalBatteryConsumptionPercentage;
    }

    public double getInsignificantAssistanceLevelPercentagesSum() {
        return insignificantAssistanceLevelPercentagesSum;
    }

    public List<LevelSetting> getSignificantAssistanceLevelPercentages() {
        return significantAssistanceLevelPercentages;
    }

    public String getBuiDecodedSerialNumber() {
        return buiDecodedSerialNumber;
    }

    public String getBuiDecodedPartNumber() {
        return buiDecodedPartNumber;
    }

    /**
     * The decoded serial and part numbers arrive as strings. Nothing here parses or decodes them
     * further.
     */
    public String getDriveUnitDecodedSerialNumber() {
        return driveUnitDecodedSerialNumber;
    }

    public String getDriveUnitDecodedPartNumber() {
        return driveUnitDecodedPartNumber;
    }
}
