/*
 * Holds the settings of one drive unit: identity strings, speed and assist limits, assistance
 * curves and the ride and fitness screen layouts. A Bike is created from a REST DriveUnitDevice,
 * from a database row, or through Builder. It is written back out either as ContentValues for that
 * row or as a ScreenProfile for the REST side. When built from a DTO or Builder, each screen map
 * starts from defaults for the VALUES, MIXED and GRAPH layouts, and received or added screens
 * replace them per layout. The speed-pedelec flag picks the drive unit type those screens must
 * use.
 */
package com.bosch.ebike.app.common.system;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.DisplayLayout;
import com.bosch.ebike.app.common.rest.dto.DriveUnitDevice;
import com.bosch.ebike.app.common.rest.dto.PointDTO;
import com.bosch.ebike.app.common.rest.dto.ScreenProfile;
import com.bosch.ebike.app.common.rest.dto.TimestampsDTO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Bike implements Serializable {

    /**
     * There is one curve per inner point list of the DTO; from a DTO, each point is bounded by
     * maxSpeedForUdam on x and by maxAssistFactor on y.
     */
    private final List<AssistanceLevelPointList> assistanceLevelPoints;
    /**
     * Active layouts are persisted by enum ordinal, not by name.
     */
    private final CustomScreen.Layout activeCustomFitnessScreenLayout;
    private final CustomScreen.Layout activeCustomRideScreenLayout;
    private final String bikeManufacturerName;
    private final String customAssistanceLevelsTimestamp;
    /**
     * Keyed by layout; maps built from a DTO or Builder are unmodifiable, while a map read from
     * the database is the one Gson returned.
     */
    private final Map<CustomScreen.Layout, CustomScreen> customFitnessScreens;
    private final Map<CustomScreen.Layout, CustomScreen> customRideScreens;
    private final String deviceLineName;
    private final String deviceName;
    private final String deviceType;
    private final String encodedSerialNumber;
    private final String favoriteScreenBikeTimestamp;
    private final String favoriteScreenFitnessTimestamp;
    private final String hardwareVersion;
    /**
     * Upper y bound handed to every AssistanceLevelPoint built from a DTO.
     */
    private final int maxAssistFactor;
    /**
     * Upper x bound handed to every AssistanceLevelPoint built from a DTO.
     */
    private final int maxSpeedForUdam;
    private final String partNumber;
    /**
     * Selects SPEED_PEDELEC or NORMAL as the screens' drive unit type, and is stored as 1 or 0.
     */
    private final boolean sPedelec;
    private final String serialNumber;
    private final String softwareVersion;
    private final String timestampId;

    /**
     * The screen maps pass through buildScreenMap, which adds default layouts and throws
     * IllegalStateException if a screen's drive unit type differs from the builder's sPedelec. The
     * assistance list is the builder's own reference, not a copy.
     */
    private Bike(Builder builder) {
        this.deviceType = builder.deviceType;
        this.deviceName = builder.deviceName;
        this.softwareVersion = builder.softwareVersion;
        this.serialNumber = builder.serialNumber;
        this.encodedSerialNumber = builder.encodedSerialNumber;
        this.hardwareVersion = builder.hardwareVersion;
        this.bikeManufacturerName = builder.bikeManufacturerName;
        this.deviceLineName = builder.deviceLineName;
        this.partNumber = builder.partNumber;
        this.timestampId = builder.timestampId;
        this.customAssistanceLevelsTimestamp = builder.customAssistanceLevelsTimestamp;
        this.favoriteScreenBikeTimestamp = builder.favoriteScreenBikeTimestamp;
        this.favoriteScreenFitnessTimestamp = builder.favoriteScreenFitnessTimestamp;
        this.maxSpeedForUdam = builder.maxSpeedForUdam;
        this.maxAssistFactor = builder.maxAssistFactor;
        this.assistanceLevelPoints = builder.assistanceLevelPoints;
        this.activeCustomRideScreenLayout = builder.activeRideScreenLayout;
        this.customRideScreens = builder.buildCustomRideScreens();
        this.activeCustomFitnessScreenLayout = builder.activeFitnessScreenLayout;
        this.customFitnessScreens = builder.buildCustomFitnessScreens();
        this.sPedelec = builder.sPedelec;
    }

    /**
     * Reads the row the cursor currently points at, using the column mapping of the cursor
     * constructor.
     */
    public static Bike fromCursor(Cursor cursor) {
        return new Bike(cursor);
    }

    public static Bike fromDto(DriveUnitDevice dto) {
        return new Bike(dto);
    }

    /**
     * The column names here must match those read in the cursor constructor, including the
     * mixed-case favorite_screen_fitness_timeStamp. Lists and maps are stored as Gson JSON text,
     * layouts as ordinals and the flag as 1 or 0.
     */
    public ContentValues toContentValues() {
        Gson gson = new Gson();
        ContentValues cv = new ContentValues();
        cv.put("device_type", this.deviceType);
        cv.put("device_name", this.deviceName);
        cv.put("software_version", this.softwareVersion);
        cv.put("serial_number", this.serialNumber);
        cv.put("encoded_serial_number", this.encodedSerialNumber);
        cv.put("hardware_version", this.hardwareVersion);
        cv.put("bike_manufacturer_name", this.bikeManufacturerName);
        cv.put("device_line_name", this.deviceLineName);
        cv.put("part_number", this.partNumber);
        cv.put("max_speed_for_udam", Integer.valueOf(this.maxSpeedForUdam));
        cv.put("max_assist_factor", Integer.valueOf(this.maxAssistFactor));
        cv.put("timestamp_id", this.timestampId);
        cv.put("custom_assistance_levels_timestamp", this.customAssistanceLevelsTimestamp);
        cv.put("favorite_screen_bike_timestamp", this.favoriteScreenBikeTimestamp);
        cv.put("favorite_screen_fitness_timeStamp", this.favoriteScreenFitnessTimestamp);
        // Points are written under their @SerializedName keys, so each stored point also carries
        // its bounds in the JSON.
        cv.put("assistance_level_points", gson.toJson(this.assistanceLevelPoints));
        // Because the ordinal is stored, reordering or inserting Layout constants changes what
        // existing rows decode to.
        cv.put("active_custom_ride_screen_layout", Integer.valueOf(this.activeCustomRideScreenLayout.ordinal()));
        cv.put("custom_ride_screens", gson.toJson(this.customRideScreens));
        cv.put("active_custom_fitness_screen_layout", Integer.valueOf(this.activeCustomFitnessScreenLayout.ordinal()));
        cv.put("custom_fitness_screens", gson.toJson(this.customFitnessScreens));
        cv.put("is_s_pedelec", Integer.valueOf(this.sPedelec ? 1 : 0));
        return cv;
    }

    /**
     * Rebuilds what toContentValues wrote; a stored flag other than 1 reads as false.
     */
    private Bike(Cursor cursor) {
        this.deviceType = SqliteTableUtil.getString(cursor, "device_type");
        this.deviceName = SqliteTableUtil.getString(cursor, "device_name");
        this.softwareVersion = SqliteTableUtil.getString(cursor, "software_version");
        this.serialNumber = SqliteTableUtil.getString(cursor, "serial_number");
        this.encodedSerialNumber = SqliteTableUtil.getString(cursor, "encoded_serial_number");
        this.hardwareVersion = SqliteTableUtil.getString(cursor, "hardware_version");
        this.bikeManufacturerName = SqliteTableUtil.getString(cursor, "bike_manufacturer_name");
        this.deviceLineName = SqliteTableUtil.getString(cursor, "device_line_name");
        this.partNumber = SqliteTableUtil.getString(cursor, "part_number");
        this.maxSpeedForUdam = SqliteTableUtil.getInt(cursor, "max_speed_for_udam");
        this.maxAssistFactor = SqliteTableUtil.getInt(cursor, "max_assist_factor");
        this.timestampId = SqliteTableUtil.getString(cursor, "timestamp_id");
        this.customAssistanceLevelsTimestamp = SqliteTableUtil.getString(cursor, "custom_assistance_levels_timestamp");
        this.favoriteScreenBikeTimestamp = SqliteTableUtil.getString(cursor, "favorite_screen_bike_timestamp");
        this.favoriteScreenFitnessTimestamp = SqliteTableUtil.getString(cursor, "favorite_screen_fitness_timeStamp");
        this.sPedelec = 1 == SqliteTableUtil.getInt(cursor, "is_s_pedelec");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson creates
        // AssistanceLevelPointList objects instead of generic maps.
        Type listType = new TypeToken<ArrayList<AssistanceLevelPointList>>() {
        }.getType();
        this.assistanceLevelPoints = (List) gson.fromJson(SqliteTableUtil.getString(cursor, "assistance_level_points"), listType);
        Type listType2 = new TypeToken<Map<CustomScreen.Layout, CustomScreen>>() {
        }.getType();
        // Both screen columns share one map type. These maps are used as decoded, without the
        // default filling or drive-type check applied in the other constructors.
        this.customRideScreens = (Map) gson.fromJson(SqliteTableUtil.getString(cursor, "custom_ride_screens"), listType2);
        this.customFitnessScreens = (Map) gson.fromJson(SqliteTableUtil.getString(cursor, "custom_fitness_screens"), listType2);
        // The stored ordinal indexes Layout.values(), so a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        this.activeCustomRideScreenLayout = CustomScreen.Layout.values()[SqliteTableUtil.getInt(cursor, "active_custom_ride_screen_layout")];
        this.activeCustomFitnessScreenLayout = CustomScreen.Layout.values()[SqliteTableUtil.getInt(cursor, "active_custom_fitness_screen_layout")];
    }

    /**
     * Fields are copied one to one, except the timestamps, which come from the nested
     * settingsModifiedAt object, and the lists converted below.
     */
    private Bike(DriveUnitDevice dto) {
        this.deviceType = dto.getDeviceType();
        this.deviceName = dto.getDeviceName();
        this.softwareVersion = dto.getSoftwareVersion();
        this.serialNumber = dto.getSerialNumber();
        this.encodedSerialNumber = dto.getEncodedSerialNumber();
        this.hardwareVersion = dto.getHardwareVersion();
        this.bikeManufacturerName = dto.getBikeManufacturerName();
        this.deviceLineName = dto.getDeviceLineName();
        this.partNumber = dto.getPartNumber();
        this.maxSpeedForUdam = dto.getMaxSpeedForUdam();
        this.maxAssistFactor = dto.getMaxAssistFactor();
        this.timestampId = dto.getSettingsModifiedAt().getId();
        this.customAssistanceLevelsTimestamp = dto.getSettingsModifiedAt().getCustomAssistanceLevelsTimestamp();
        this.favoriteScreenBikeTimestamp = dto.getSettingsModifiedAt().getFavoriteScreenBikeTimestamp();
        this.favoriteScreenFitnessTimestamp = dto.getSettingsModifiedAt().getFavoriteScreenFitnessTimestamp();
        this.sPedelec = dto.isSPedelec() == 1;
        // Relies on maxSpeedForUdam and maxAssistFactor being assigned above, since they become
        // each curve's x and y bounds.
        this.assistanceLevelPoints = new ArrayList();
        for (List<PointDTO> points : dto.getCustomAssistanceLevels()) {
            this.assistanceLevelPoints.add(AssistanceLevelPointList.create(points, this.maxSpeedForUdam, this.maxAssistFactor));
        }
        // VALUES stays active when no received screen of that kind is flagged active.
        CustomScreen.Layout activeRideScreenLayout = CustomScreen.Layout.VALUES;
        CustomScreen.Layout activeFitnessScreenLayout = CustomScreen.Layout.VALUES;
        CustomScreen.DriveUnitType driveUnitType = this.sPedelec ? CustomScreen.DriveUnitType.SPEED_PEDELEC : CustomScreen.DriveUnitType.NORMAL;
        // Each map starts with defaults for all three layouts, and received screens replace them
        // per layout.
        Map<CustomScreen.Layout, CustomScreen> rideScreens = createScreenMap(driveUnitType);
        Map<CustomScreen.Layout, CustomScreen> fitnessScreens = createScreenMap(driveUnitType);
        // Screens for which CustomScreen.fromDto returns null are skipped. Type "bike" feeds the
        // ride map, "fitness" feeds the fitness map, and any other type is ignored. If several
        // screens of one kind are active, the last in the list wins, e.g. an active MIXED followed
        // by an active GRAPH leaves GRAPH.
        for (DisplayLayout screen : dto.getFavoriteScreens()) {
            CustomScreen customScreen = CustomScreen.fromDto(screen, driveUnitType);
            if (customScreen != null) {
                // Calling equals on the literal keeps a null type from throwing; such a screen
                // matches neither kind.
                if ("bike".equals(screen.getType())) {
                    if (screen.isActive()) {
                        activeRideScreenLayout = customScreen.getLayout();
                    }
                    rideScreens.put(customScreen.getLayout(), customScreen);
                } else if (!"fitness".equals(screen.getType())) {
                    continue;
                } else {
                    if (screen.isActive()) {
                        activeFitnessScreenLayout = customScreen.getLayout();
                    }
                    fitnessScreens.put(customScreen.getLayout(), customScreen);
                }
            }
        }
        this.activeCustomRideScreenLayout = activeRideScreenLayout;
        this.customRideScreens = Collections.unmodifiableMap(rideScreens);
        this.activeCustomFitnessScreenLayout = activeFitnessScreenLayout;
        this.customFitnessScreens = Collections.unmodifiableMap(fitnessScreens);
    }

    /**
     * Returns a mutable EnumMap holding a default screen for VALUES, MIXED and GRAPH, which
     * callers then overwrite per layout.
     */
    private static Map<CustomScreen.Layout, CustomScreen> createScreenMap(CustomScreen.DriveUnitType driveUnitType) {
        Map<CustomScreen.Layout, CustomScreen> screens = new EnumMap<>(CustomScreen.Layout.class);
        screens.put(CustomScreen.Layout.VALUES, CustomScreen.createDefault(CustomScreen.Layout.VALUES, driveUnitType));
        screens.put(CustomScreen.Layout.MIXED, CustomScreen.createDefault(CustomScreen.Layout.MIXED, driveUnitType));
        screens.put(CustomScreen.Layout.GRAPH, CustomScreen.createDefault(CustomScreen.Layout.GRAPH, driveUnitType));
        return screens;
    }

    /**
     * Builds the REST form. The serial and part number identify the profile, the four timestamps
     * go into a TimestampsDTO, and the curves plus both screen maps with their active layouts are
     * handed over as they are, with the fitness values before the ride values in the
     * buildFavoriteScreens call.
     */
    public ScreenProfile toRestBike() {
        ScreenProfile bike = new ScreenProfile(this.serialNumber, this.partNumber);
        TimestampsDTO settingsTimestamps = new TimestampsDTO();
        settingsTimestamps.setId(this.timestampId);
        settingsTimestamps.setCustomAssistanceLevelsTimestamp(this.customAssistanceLevelsTimestamp);
        settingsTimestamps.setFavoriteScreenBikeTimestamp(this.favoriteScreenBikeTimestamp);
        settingsTimestamps.setFavoriteScreenFitnessTimestamp(this.favoriteScreenFitnessTimestamp);
        bike.setSettingsModifiedAt(settingsTimestamps);
        bike.setCustomAssistanceLevels(this.assistanceLevelPoints);
        bike.buildFavoriteScreens(this.customFitnessScreens, this.customRideScreens, this.activeCustomFitnessScreenLayout, this.activeCustomRideScreenLayout);
        return bike;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getEncodedSerialNumber() {
        return this.encodedSerialNumber;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public String getBikeManufacturerName() {
        return this.bikeManufacturerName;
    }

    public String getDeviceLineName() {
        return this.deviceLineName;
    }

    public String getPartNumber() {
        return this.partNumber;
    }

    public String getCustomAssistanceLevelsTimestamp() {
        return this.customAssistanceLevelsTimestamp;
    }

    public String getFavoriteScreenBikeTimestamp() {
        return this.favoriteScreenBikeTimestamp;
    }

    public String getFavoriteScreenFitnessTimestamp() {
        return this.favoriteScreenFitnessTimestamp;
    }

    public CustomScreen.Layout getActiveCustomRideScreenLayout() {
        return this.activeCustomRideScreenLayout;
    }

    /**
     * This map is unmodifiable when the Bike was built from a DTO or Builder, so screens are
     * changed through Builder instead.
     */
    public Map<CustomScreen.Layout, CustomScreen> getCustomRideScreens() {
        return this.customRideScreens;
    }

    public CustomScreen.Layout getActiveCustomFitnessScreenLayout() {
        return this.activeCustomFitnessScreenLayout;
    }

    public Map<CustomScreen.Layout, CustomScreen> getCustomFitnessScreens() {
        return this.customFitnessScreens;
    }

    public int getMaxSpeedForUdam() {
        return this.maxSpeedForUdam;
    }

    public int getMaxAssistFactor() {
        return this.maxAssistFactor;
    }

    public boolean isSPedelec() {
        return this.sPedelec;
    }

    /**
     * Returns the stored list itself, so edits made through its AssistanceLevelPointList objects
     * change this Bike and show up in toContentValues and toRestBike.
     */
    public List<AssistanceLevelPointList> getAssistanceLevelPoints() {
        return this.assistanceLevelPoints;
    }

    @Override
    public String toString() {
        // Leaves out the screen maps and active layouts.
        return "Bike{deviceType='" + this.deviceType + "', deviceName='" + this.deviceName + "', softwareVersion=" + this.softwareVersion + "', serialNumber=" + this.serialNumber + "', encodedSerialNumber=" + this.encodedSerialNumber + "', hardwareVersion=" + this.hardwareVersion + "', bikeManufacturerName=" + this.bikeManufacturerName + "', deviceLineName=" + this.deviceLineName + "', partNumber=" + this.partNumber + "', timestampId=" + this.timestampId + "', maxSpeedForUdam=" + this.maxSpeedForUdam + "', maxAssistFactor=" + this.maxAssistFactor + "', customAssistanceLevelsTimestamp=" + this.customAssistanceLevelsTimestamp + "', favoriteScreenBikeTimestamp=" + this.favoriteScreenBikeTimestamp + "', favoriteScreenFitnessTimestamp=" + this.favoriteScreenFitnessTimestamp + "', assistanceLevels=" + this.assistanceLevelPoints + "', isSPedelec=" + this.sPedelec + "}";
    }

    /**
     * Collects values for the private Bike(Builder) constructor. Only the timestamps, curves,
     * active layouts and screens have setters; other fields are filled by Builder(Bike) or keep
     * Java defaults (null, 0, false).
     */
    public static class Builder {
        private CustomScreen.Layout activeFitnessScreenLayout;
        private CustomScreen.Layout activeRideScreenLayout;
        private List<AssistanceLevelPointList> assistanceLevelPoints;
        private String bikeManufacturerName;
        private String customAssistanceLevelsTimestamp;
        private Map<CustomScreen.Layout, CustomScreen> customFitnessScreens;
        private Map<CustomScreen.Layout, CustomScreen> customRideScreens;
        private String deviceLineName;
        private String deviceName;
        private String deviceType;
        private String encodedSerialNumber;
        private String favoriteScreenBikeTimestamp;
        private String favoriteScreenFitnessTimestamp;
        private String hardwareVersion;
        private int maxAssistFactor;
        private int maxSpeedForUdam;
        private String partNumber;
        private boolean sPedelec;
        private String serialNumber;
        private String softwareVersion;
        private String timestampId;

        /**
         * Starts with VALUES active and no custom screens; build() fills every layout with
         * defaults.
         */
        public Builder() {
            this.activeRideScreenLayout = CustomScreen.Layout.VALUES;
            this.customRideScreens = new EnumMap(CustomScreen.Layout.class);
            this.activeFitnessScreenLayout = CustomScreen.Layout.VALUES;
            this.customFitnessScreens = new EnumMap(CustomScreen.Layout.class);
        }

        /**
         * Copies a Bike so that selected fields can be changed. The screen maps are copied into
         * new EnumMaps, so added screens do not touch the original, while the curve list is shared
         * with it.
         */
        public Builder(Bike bike) {
            this.activeRideScreenLayout = CustomScreen.Layout.VALUES;
            this.customRideScreens = new EnumMap(CustomScreen.Layout.class);
            this.activeFitnessScreenLayout = CustomScreen.Layout.VALUES;
            this.customFitnessScreens = new EnumMap(CustomScreen.Layout.class);
            this.deviceType = bike.deviceType;
            this.deviceName = bike.deviceName;
            this.softwareVersion = bike.softwareVersion;
            this.serialNumber = bike.serialNumber;
            this.encodedSerialNumber = bike.encodedSerialNumber;
            this.hardwareVersion = bike.hardwareVersion;
            this.bikeManufacturerName = bike.bikeManufacturerName;
            this.deviceLineName = bike.deviceLineName;
            this.partNumber = bike.partNumber;
            this.timestampId = bike.timestampId;
            this.customAssistanceLevelsTimestamp = bike.customAssistanceLevelsTimestamp;
            this.favoriteScreenBikeTimestamp = bike.favoriteScreenBikeTimestamp;
            this.favoriteScreenFitnessTimestamp = bike.favoriteScreenFitnessTimestamp;
            this.activeRideScreenLayout = bike.activeCustomRideScreenLayout;
            // new EnumMap(Map) needs its source to be an EnumMap or non-empty; maps from the DTO
            // and Builder paths hold three default entries, so they satisfy this.
            this.customRideScreens = new EnumMap(bike.getCustomRideScreens());
            this.activeFitnessScreenLayout = bike.activeCustomFitnessScreenLayout;
            this.customFitnessScreens = new EnumMap(bike.getCustomFitnessScreens());
            this.maxSpeedForUdam = bike.maxSpeedForUdam;
            this.maxAssistFactor = bike.maxAssistFactor;
            this.assistanceLevelPoints = bike.assistanceLevelPoints;
            this.sPedelec = bike.sPedelec;
        }

        public Builder withCustomAssistanceLevelsTimestamp(String customAssistanceLevelsTimestamp) {
            this.customAssistanceLevelsTimestamp = customAssistanceLevelsTimestamp;
            return this;
        }

        public Builder withFavoriteScreenBikeTimestamp(String favoriteScreenBikeTimestamp) {
            this.favoriteScreenBikeTimestamp = favoriteScreenBikeTimestamp;
            return this;
        }

        public Builder withFavoriteScreenFitnessTimestamp(String favoriteScreenFitnessTimestamp) {
            this.favoriteScreenFitnessTimestamp = favoriteScreenFitnessTimestamp;
            return this;
        }

        public Builder withAssistanceLevelPoints(List<AssistanceLevelPointList> assistanceLevelPoints) {
            this.assistanceLevelPoints = assistanceLevelPoints;
            return this;
        }

        public Builder withActiveRideScreenLayout(CustomScreen.Layout activeRideScreenLayout) {
            this.activeRideScreenLayout = activeRideScreenLayout;
            return this;
        }

        /**
         * A later screen with the same layout replaces the earlier one, and its drive unit type is
         * checked only in build().
         */
        public Builder addCustomRideScreen(CustomScreen screen) {
            this.customRideScreens.put(screen.getLayout(), screen);
            return this;
        }

        public Builder withActiveFitnessScreenLayout(CustomScreen.Layout activeFitnessScreenLayout) {
            this.activeFitnessScreenLayout = activeFitnessScreenLayout;
            return this;
        }

        public Builder addCustomFitnessScreen(CustomScreen screen) {
            this.customFitnessScreens.put(screen.getLayout(), screen);
            return this;
        }

        /**
         * Throws IllegalStateException from buildScreenMap when a screen's drive unit type does
         * not match sPedelec.
         */
        public Bike build() {
            return new Bike(this);
        }

        private Map<CustomScreen.Layout, CustomScreen> buildCustomRideScreens() {
            return buildScreenMap(this.customRideScreens);
        }

        private Map<CustomScreen.Layout, CustomScreen> buildCustomFitnessScreens() {
            return buildScreenMap(this.customFitnessScreens);
        }

        // Fills missing layouts with defaults; every screen must match the bike's drive unit type.
        private Map<CustomScreen.Layout, CustomScreen> buildScreenMap(Map<CustomScreen.Layout, CustomScreen> customScreens) {
            // This is the builder's sPedelec; with the no-argument Builder it stays false, so
            // every added screen must then be NORMAL.
            CustomScreen.DriveUnitType driveUnitType = this.sPedelec ? CustomScreen.DriveUnitType.SPEED_PEDELEC : CustomScreen.DriveUnitType.NORMAL;
            Map<CustomScreen.Layout, CustomScreen> screens = Bike.createScreenMap(driveUnitType);
            for (Map.Entry<CustomScreen.Layout, CustomScreen> screenEntry : customScreens.entrySet()) {
                if (screenEntry.getValue().getDriveUnitType() != driveUnitType) {
                    throw new IllegalStateException("isSPedelec incompatible with custom screen drive unit type");
                }
                // A custom entry overwrites the default for its layout, and untouched layouts keep
                // their default screen.
                screens.put(screenEntry.getKey(), screenEntry.getValue());
            }
            return Collections.unmodifiableMap(screens);
        }
    }
}
