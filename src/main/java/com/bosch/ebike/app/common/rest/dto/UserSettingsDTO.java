/*
 * Receives user settings from JSON: language, units, time and date formats, fitness and pedelec
 * numbers, consent flags with matching since-strings, mobile settings, and an acknowledged version
 * number. Gson fills the fields and the getters only read them.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Container class to received the user setting via json return codes.
 */
public class UserSettingsDTO {

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "language")
    private String language;

    @SerializedName(value = "language_confirmed")
    private Integer languageConfirmed;

    @SerializedName(value = "units")
    private String units;

    @SerializedName(value = "time_format")
    private String timeFormat;

    @SerializedName(value = "date_format")
    private String dateFormat;

    /**
     * overallFitness, detailedFitness and sPedelec are primitive ints, so a missing key reads as
     * 0.
     */
    @SerializedName(value = "overall_fitness")
    private int overallFitness;

    @SerializedName(value = "detailed_fitness")
    private int detailedFitness;

    @SerializedName(value = "s_pedelec")
    private int sPedelec;

    /**
     * The consent flags are boxed Bytes. A missing key gives null, which callers can tell apart
     * from an explicit 0.
     */
    @SerializedName(value = "fitness_data_allowed")
    private Byte fitnessDataAllowed;

    /**
     * The since-values stay raw strings. Nothing here parses them as dates.
     */
    @SerializedName(value = "fitness_data_allowed_since")
    private String fitnessDataAllowedSince;

    @SerializedName(value = "geo_data_allowed")
    private Byte geoDataAllowed;

    @SerializedName(value = "geo_data_allowed_since")
    private String geoDataAllowedSince;

    @SerializedName(value = "analytics_allowed")
    private Byte analyticsAllowed;

    @SerializedName(value = "analytics_allowed_since")
    private String analyticsAllowedSince;

    /**
     * mobileSettings is kept as one string. Any structure inside it must be parsed by the caller.
     */
    @SerializedName(value = "mobile_settings")
    private String mobileSettings;

    @SerializedName(value = "acknowledged_iotp_version")
    private Byte acknowledgedIotpVersion;

    public String getId() {
        return id;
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

    /**
     * The getter is named getSPedelec for the field sPedelec, so a bean lookup must use that exact
     * name.
     */
    public int getSPedelec() {
        return sPedelec;
    }

    public Byte getFitnessDataAllowed() {
        return fitnessDataAllowed;
    }

    public String getFitnessDataAllowedSince() {
        return fitnessDataAllowedSince;
    }

    public Byte getGeoDataAllowed() {
        return geoDataAllowed;
    }

    public String getGeoDataAllowedSince() {
        return geoDataAllowedSince;
    }

    public Byte getAnalyticsAllowed() {
        return analyticsAllowed;
    }

    public String getAnalyticsAllowedSince() {
        return analyticsAllowedSince;
    }

    public String getMobileSettings() {
        return mobileSettings;
    }

    public Byte getAcknowledgedIotpVersion() {
        return acknowledgedIotpVersion;
    }
}
