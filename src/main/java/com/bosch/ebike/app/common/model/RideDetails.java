/*
 * Holds the full measurement record of one ride and moves it between the REST RideDetailsDTO, a
 * SQLite cursor row and ContentValues for storage. Sample series and the list of significant
 * assistance levels have no SQLite column type. toContentValues therefore writes them as JSON text
 * with Gson, and the cursor constructor parses the same columns back into the same array and list
 * types. Scalar values go into columns directly. The status field alone decides isActive, and
 * isValid is its negation.
 */
package com.bosch.ebike.app.common.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.LevelSetting;
import com.bosch.ebike.app.common.rest.dto.RideDetailsDTO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO
 */
@SuppressWarnings("PMD.TooManyMethods")
public class RideDetails implements Serializable {

    /**
     * Exposed through getId and stored in the "id" column.
     */
    private final long tripId;
    private final int status;

    /**
     * Series fields are boxed Double arrays, so single samples may be null; Gson writes and reads
     * them in this exact nesting, so changing a dimension here stops rows already stored from
     * parsing into the new type.
     */
    private final Double[][][] coordinates;
    private final Double[][] portalAltitudes;
    private final Double[][] speed;
    private final Double[][] cadence;
    private final Double[][] heartRate;
    private final Double[][] powerOutput;

    private final double calories;
    private final double avgSpeed;
    private final double maxSpeed;
    private final double avgHeartRate;
    private final double avgCadence;

    /**
     * Boxed so an absent elevation can stay null, which the primitive double fields above cannot.
     */
    private final Double elevationGain;
    private final Double elevationLoss;

    private final double batteryConsumptionPercentage;
    private final double driverConsumptionPercentage;

    /**
     * insignificantAssistanceLevel is one summed share, while the significant levels keep one
     * AssistanceLevel entry per level; both come from the DTO's assistance percentage fields.
     */
    private final double insignificantAssistanceLevel;
    private final List<AssistanceLevel> significantAssistanceLevels;

    private final String buiSerialNumber;
    private final String buiPartNumber;
    private final String driveUnitSerialNumber;
    private final String driveUnitPartNumber;

    /**
     * Static factory for creating a RideDetails starting from a sqlite database cursor.
     *
     * @param cursor a sqlite cursor
     * @return the RideDetails
     */
    public static RideDetails fromCursor(Cursor cursor) {
        return new RideDetails(cursor);
    }

    /**
     * Static factory for creating a RideDetails starting from a RideDetailsDTO.
     *
     * @param rideDetailsDTO a RideDetailsDTO
     * @return the RideDetails
     */
    public static RideDetails fromRest(RideDetailsDTO rideDetailsDTO) {
        return new RideDetails(rideDetailsDTO);
    }

    /**
     * Factory method to map the model into a ContentValue representation storable into SQLite.
     *
     * @return the {@link ContentValues}
     */
    @SuppressWarnings("PMD.AvoidDuplicateLiterals")
    public ContentValues toContentValues() {
        // A new Gson per call; it only serializes the array and list fields below.
        Gson gson = new Gson();

        ContentValues contentValues = new ContentValues();
        // Column names here must match those read in the cursor constructor, including the
        // spellings "total_driver_consumtion_percentage" and
        // "total_battery_consumtion_percentage"; a mismatch on either side means that value is not
        // read back from its column.
        contentValues.put("id", getId());
        contentValues.put("status", getStatus());
        // Gson turns a null array into the text null, which fromJson reads back as null, so a
        // missing series survives the round trip as null.
        contentValues.put("coordinates", gson.toJson(getCoordinates()));
        contentValues.put("portal_altitudes", gson.toJson(getPortalAltitudes()));
        contentValues.put("speed", gson.toJson(getSpeed()));
        contentValues.put("cadence", gson.toJson(getCadence()));
        contentValues.put("heart_rate", gson.toJson(getHeartRate()));
        contentValues.put("power_output", gson.toJson(getPowerOutput()));
        contentValues.put("calories", getCalories());
        contentValues.put("avg_speed", getAvgSpeed());
        contentValues.put("max_speed", getMaxSpeed());
        contentValues.put("avg_heart_rate", getAvgHeartRate());
        contentValues.put("avg_cadence", getAvgCadence());
        // The boxed elevations are passed as Double, so a null value is stored as SQL NULL rather
        // than 0.
        contentValues.put("elevation_gain", getElevationGain());
        contentValues.put("elevation_loss", getElevationLoss());
        contentValues.put("total_driver_consumtion_percentage", getDriverConsumptionPercentage());
        contentValues.put("total_battery_consumtion_percentage", getBatteryConsumptionPercentage());
        contentValues.put("insignificant_assistance_level", getInsignificantAssistanceLevel());
        // Each AssistanceLevel becomes a JSON object whose keys are its @SerializedName names,
        // level and value.
        contentValues.put("significant_assistance_level", gson.toJson(getSignificantAssistanceLevels()));
        contentValues.put("bui_decoded_serial_number", getBuiSerialNumber());
        contentValues.put("bui_decoded_part_number", getBuiPartNumber());
        contentValues.put("drive_unit_decoded_serial_number", getDriveUnitSerialNumber());
        contentValues.put("drive_unit_decoded_part_number", getDriveUnitPartNumber());

        return contentValues;
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    private RideDetails(Cursor cursor) {
        tripId = SqliteTableUtil.getLong(cursor, "id");
        status = SqliteTableUtil.getInt(cursor, "status");

        // One Gson instance parses all JSON columns of this row.
        Gson gson = new Gson();

        // Each JSON column is parsed into the same array type that toContentValues serialized; for
        // example, "[[1.0,2.0]]" read as Double[][] gives one row of two samples.
        coordinates = gson.fromJson(SqliteTableUtil.getString(cursor, "coordinates"), Double[][][].class);
        portalAltitudes = gson.fromJson(SqliteTableUtil.getString(cursor, "portal_altitudes"), Double[][].class);
        speed = gson.fromJson(SqliteTableUtil.getString(cursor, "speed"), Double[][].class);
        cadence = gson.fromJson(SqliteTableUtil.getString(cursor, "cadence"), Double[][].class);
        heartRate = gson.fromJson(SqliteTableUtil.getString(cursor, "heart_rate"), Double[][].class);
        powerOutput = gson.fromJson(SqliteTableUtil.getString(cursor, "power_output"), Double[][].class);

        calories = SqliteTableUtil.getDouble(cursor, "calories");
        avgSpeed = SqliteTableUtil.getDouble(cursor, "avg_speed");
        maxSpeed = SqliteTableUtil.getDouble(cursor, "max_speed");
        avgHeartRate = SqliteTableUtil.getDouble(cursor, "avg_heart_rate");
        avgCadence = SqliteTableUtil.getDouble(cursor, "avg_cadence");

        elevationGain = SqliteTableUtil.getNullableDouble(cursor, "elevation_gain");
        elevationLoss = SqliteTableUtil.getNullableDouble(cursor, "elevation_loss");

        batteryConsumptionPercentage = SqliteTableUtil.getDouble(cursor, "total_battery_consumtion_percentage");
        driverConsumptionPercentage = SqliteTableUtil.getDouble(cursor, "total_driver_consumtion_percentage");

        insignificantAssistanceLevel = SqliteTableUtil.getDouble(cursor, "insignificant_assistance_level");
        // The TypeToken keeps AssistanceLevel as the element type at runtime, so Gson builds
        // AssistanceLevel objects instead of generic maps.
        significantAssistanceLevels = gson.fromJson(SqliteTableUtil.getString(cursor, "significant_assistance_level"), new TypeToken<ArrayList<AssistanceLevel>>() {}.getType());

        buiSerialNumber = SqliteTableUtil.getString(cursor, "bui_decoded_serial_number");
        buiPartNumber = SqliteTableUtil.getString(cursor, "bui_decoded_part_number");
        driveUnitSerialNumber = SqliteTableUtil.getString(cursor, "drive_unit_decoded_serial_number");
        driveUnitPartNumber = SqliteTableUtil.getString(cursor, "drive_unit_decoded_part_number");
    }

    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    private RideDetails(RideDetailsDTO rideDetailsDTO) {
        // Array and scalar fields are taken from the DTO as they are, without the null-to-zero
        // defaults that Ride and Trip apply to header fields.
        tripId = rideDetailsDTO.getId();
        status = rideDetailsDTO.getStatus();
        coordinates = rideDetailsDTO.getCoordinates();
        portalAltitudes = rideDetailsDTO.getPortalAltitudes();
        speed = rideDetailsDTO.getSpeed();
        cadence = rideDetailsDTO.getCadence();
        heartRate = rideDetailsDTO.getHeartRate();
        powerOutput = rideDetailsDTO.getPowerOutput();
        calories = rideDetailsDTO.getCalories();
        avgSpeed = rideDetailsDTO.getAvgSpeed();
        maxSpeed = rideDetailsDTO.getMaxSpeed();
        avgHeartRate = rideDetailsDTO.getAvgHeartRate();
        avgCadence = rideDetailsDTO.getAvgCadence();
        elevationGain = rideDetailsDTO.getElevationGain();
        elevationLoss = rideDetailsDTO.getElevationLoss();
        driverConsumptionPercentage = rideDetailsDTO.getTotalDriverConsumptionPercentage();
        batteryConsumptionPercentage = rideDetailsDTO.getTotalBatteryConsumptionPercentage();
        insignificantAssistanceLevel = rideDetailsDTO.getInsignificantAssistanceLevelPercentagesSum();
        // The list always starts empty, so a RideDetails built from a DTO never has a null list; a
        // null DTO list leaves it empty, and each LevelSetting is mapped in order to one
        // AssistanceLevel.
        significantAssistanceLevels = new ArrayList<>();
        List<LevelSetting> levelSettings = rideDetailsDTO.getSignificantAssistanceLevelPercentages();
        if (levelSettings != null) {
            for (LevelSetting levelSetting : levelSettings) {
                significantAssistanceLevels.add(AssistanceLevel.fromLevelSetting(levelSetting));
            }
        }
        buiSerialNumber = rideDetailsDTO.getBuiDecodedSerialNumber();
        buiPartNumber = rideDetailsDTO.getBuiDecodedPartNumber();
        driveUnitSerialNumber = rideDetailsDTO.getDriveUnitDecodedSerialNumber();
        driveUnitPartNumber = rideDetailsDTO.getDriveUnitDecodedPartNumber();
    }

    /**
     * Getters return the stored arrays and list themselves, so a caller's change to an element is
     * visible in this instance.
     */
    public Double[][][] getCoordinates() {
        return coordinates;
    }

    public Double[][] getPortalAltitudes() {
        return portalAltitudes;
    }

    public Double[][] getSpeed() {
        return speed;
    }

    public Double[][] getCadence() {
        return cadence;
    }

    public Double[][] getHeartRate() {
        return heartRate;
    }

    public Double[][] getPowerOutput() {
        return powerOutput;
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

    public double getDriverConsumptionPercentage() {
        return driverConsumptionPercentage;
    }

    public double getBatteryConsumptionPercentage() {
        return batteryConsumptionPercentage;
    }

    public double getInsignificantAssistanceLevel() {
        return insignificantAssistanceLevel;
    }

    public List<AssistanceLevel> getSignificantAssistanceLevels() {
        return significantAssistanceLevels;
    }

    public String getBuiSerialNumber() {
        return buiSerialNumber;
    }

    public String getBuiPartNumber() {
        return buiPartNumber;
    }

    public String getDriveUnitSerialNumber() {
        return driveUnitSerialNumber;
    }

    public String getDriveUnitPartNumber() {
        return driveUnitPartNumber;
    }


    public int getStatus() {
        return status;
    }

    public long getId() {
        return tripId;
    }

    /**
     * Status 1 marks a ride still in progress; any other value is treated as finished.
     */
    public boolean isActive() {
        return status == 1;
    }

    /**
     * Details of a ride that is still active will change, so only those of a finished ride are
     * final and worth caching.
     */
    public boolean isValid() {
        return !isActive();
    }

}
