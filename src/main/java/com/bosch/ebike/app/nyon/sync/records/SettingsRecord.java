/*
 * Immutable snapshot of one user's settings, built either from a REST UserSettingsDTO or from the
 * current row of a database cursor, and written back out as ContentValues for storage. The cursor
 * constructor and toContentValues use the same sixteen column names, so what one writes the other
 * can read. equals and hashCode cover all sixteen fields, so two records compare equal only when
 * every value matches.
 */
package com.bosch.ebike.app.nyon.sync.records;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.UserSettingsDTO;

import java.util.Objects;

public class SettingsRecord {
    private final String userId;
    private final String language;
    private final String units;
    private final String timeFormat;
    private final String dateFormat;
    private final int overallFitness;
    private final int detailedFitness;
    private final int sPedelec;
    /**
     * Consent flags are kept as ints; on the remote path they pass through byteValue, so only
     * values from -128 to 127 arrive unchanged.
     */
    private final int fitnessDataAllowed;
    /**
     * The Since fields keep the raw strings received or stored; this class never parses or checks
     * their format.
     */
    private final String fitnessDataAllowedSince;
    private final int geoDataAllowed;
    private final String geoDataAllowedSince;
    private final int analyticsAllowed;
    private final String analyticsAllowedSince;
    private final String mobileSettings;
    private final int acknowledgedIotpVersion;

    /**
     * Factory for records built from a server response; the DTO and its four numbers that go
     * through byteValue must be non-null, or construction throws NullPointerException.
     */
    public static SettingsRecord fromRemote(UserSettingsDTO dto) {
        return new SettingsRecord(dto);
    }

    /**
     * Factory for a record read from the cursor's current row; the cursor must already sit on a
     * row containing every column the private cursor constructor reads.
     */
    public static SettingsRecord fromCursor(Cursor cursor) {
        return new SettingsRecord(cursor);
    }

    private SettingsRecord(UserSettingsDTO dto) {
        userId = dto.getId();
        language = dto.getLanguage();
        units = dto.getUnits();
        timeFormat = dto.getTimeFormat();
        dateFormat = dto.getDateFormat();
        overallFitness = dto.getOverallFitness();
        detailedFitness = dto.getDetailedFitness();
        sPedelec = dto.getSPedelec();
        // byteValue narrows the number to a signed byte before it widens back to int, so 1 stays 1
        // but 200 becomes -56 and 300 becomes 44.
        fitnessDataAllowed = dto.getFitnessDataAllowed().byteValue();
        fitnessDataAllowedSince = dto.getFitnessDataAllowedSince();
        geoDataAllowed = dto.getGeoDataAllowed().byteValue();
        geoDataAllowedSince = dto.getGeoDataAllowedSince();
        analyticsAllowed = dto.getAnalyticsAllowed().byteValue();
        analyticsAllowedSince = dto.getAnalyticsAllowedSince();
        mobileSettings = dto.getMobileSettings();
        // Same byteValue narrowing as the consent flags: a version of 130 would be stored as -126.
        acknowledgedIotpVersion = dto.getAcknowledgedIotpVersion().byteValue();
    }

    /**
     * Columns are read by name through SqliteTableUtil, so column order in the query does not
     * matter, but the names must match those toContentValues writes.
     */
    private SettingsRecord(Cursor cursor) {
        userId = SqliteTableUtil.getString(cursor, "user_id");
        language = SqliteTableUtil.getString(cursor, "language");
        units = SqliteTableUtil.getString(cursor, "units");
        timeFormat = SqliteTableUtil.getString(cursor, "time_format");
        dateFormat = SqliteTableUtil.getString(cursor, "date_format");
        overallFitness = SqliteTableUtil.getInt(cursor, "overall_fitness");
        detailedFitness = SqliteTableUtil.getInt(cursor, "detailed_fitness");
        sPedelec = SqliteTableUtil.getInt(cursor, "s_pedelec");
        fitnessDataAllowed = SqliteTableUtil.getInt(cursor, "fitness_data_allowed");
        fitnessDataAllowedSince = SqliteTableUtil.getString(cursor, "fitness_data_allowed_since");
        geoDataAllowed = SqliteTableUtil.getInt(cursor, "geo_data_allowed");
        geoDataAllowedSince = SqliteTableUtil.getString(cursor, "geo_data_allowed_since");
        analyticsAllowed = SqliteTableUtil.getInt(cursor, "analytics_allowed");
        analyticsAllowedSince = SqliteTableUtil.getString(cursor, "analytics_allowed_since");
        mobileSettings = SqliteTableUtil.getString(cursor, "mobile_settings");
        acknowledgedIotpVersion = SqliteTableUtil.getInt(cursor, "acknowledged_iotp_version");
    }

    /**
     * Builds a fresh map with one entry per field under the names the cursor constructor reads; a
     * null string field is put as a null value.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("user_id", userId);
        values.put("language", language);
        values.put("units", units);
        values.put("time_format", timeFormat);
        values.put("date_format", dateFormat);
        values.put("overall_fitness", overallFitness);
        values.put("detailed_fitness", detailedFitness);
        values.put("s_pedelec", sPedelec);
        values.put("fitness_data_allowed", fitnessDataAllowed);
        values.put("fitness_data_allowed_since", fitnessDataAllowedSince);
        values.put("geo_data_allowed", geoDataAllowed);
        values.put("geo_data_allowed_since", geoDataAllowedSince);
        values.put("analytics_allowed", analyticsAllowed);
        values.put("analytics_allowed_since", analyticsAllowedSince);
        values.put("mobile_settings", mobileSettings);
        values.put("acknowledged_iotp_version", acknowledgedIotpVersion);

        return values;
    }

    public String getUserId() {
        return userId;
    }

    public String getLanguage() {
        return language;
    }

    public String getUnits() {
        return units;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public int getOverallFitness() {
        return overallFitness;
    }

    public int getDetailedFitness() {
        return detailedFitness;
    }

    public int getSPedelec() {
        return sPedelec;
    }

    public int getFitnessDataAllowed() {
        return fitnessDataAllowed;
    }

    public String getFitnessDataAllowedSince() {
        return fitnessDataAllowedSince;
    }

    public int getGeoDataAllowed() {
        return geoDataAllowed;
    }

    public String getGeoDataAllowedSince() {
        return geoDataAllowedSince;
    }

    public int getAnalyticsAllowed() {
        return analyticsAllowed;
    }

    public String getAnalyticsAllowedSince() {
        return analyticsAllowedSince;
    }

    public String getMobileSettings() {
        return mobileSettings;
    }

    public int getAcknowledgedIotpVersion() {
        return acknowledgedIotpVersion;
    }

    /**
     * Primitives are compared with == before the strings, which use Objects.equals so two nulls
     * count as equal; the exact class must match, so a subclass instance never equals a
     * SettingsRecord.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingsRecord that = (SettingsRecord) o;
        return overallFitness == that.overallFitness &&
                detailedFitness == that.detailedFitness &&
                sPedelec == that.sPedelec &&
                fitnessDataAllowed == that.fitnessDataAllowed &&
                analyticsAllowed == that.analyticsAllowed &&
                geoDataAllowed == that.geoDataAllowed &&
                acknowledgedIotpVersion == that.acknowledgedIotpVersion &&
                Objects.equals(userId, that.userId) &&
                Objects.equals(language, that.language) &&
                Objects.equals(units, that.units) &&
                Objects.equals(timeFormat, that.timeFormat) &&
                Objects.equals(dateFormat, that.dateFormat) &&
                Objects.equals(fitnessDataAllowedSince, that.fitnessDataAllowedSince) &&
                Objects.equals(analyticsAllowedSince, that.analyticsAllowedSince) &&
                Objects.equals(geoDataAllowedSince, that.geoDataAllowedSince) &&
                Objects.equals(mobileSettings, that.mobileSettings);
    }

    /**
     * Hashes the same sixteen fields equals compares, so equal records always give equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId, language, units, timeFormat, dateFormat,
                overallFitness, detailedFitness, sPedelec, fitnessDataAllowed, fitnessDataAllowedSince,
                analyticsAllowed, analyticsAllowedSince, geoDataAllowed, geoDataAllowedSince, mobileSettings,
                acknowledgedIotpVersion);
    }
}
