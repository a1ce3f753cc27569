package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.SerializedName;

/**
 * No field here has Expose. The mappers use a plain new Gson(), which ignores Expose, so every
 * field is still written. A Gson built with excludeFieldsWithoutExposeAnnotation would drop this
 * whole object's contents.
 */
public class UserSettings {

    @SerializedName("id")
    private String userId;
    @SerializedName("language")
    private String language;
    @SerializedName("units")
    private String units;
    @SerializedName("time_format")
    private String timeFormat;
    @SerializedName("date_format")
    private String dateFormat;
    /**
     * The flags are boxed Integers, so a null one is left out of the JSON instead of being sent as
     * 0. Switching to int would always send a value.
     */
    @SerializedName("overall_fitness")
    private Integer overallFitness;
    @SerializedName("detailed_fitness")
    private Integer detailedFitness;
    @SerializedName("s_pedelec")
    private Integer sPedelec;
    @SerializedName("fitness_data_allowed")
    private Integer fitnessDataAllowed;
    @SerializedName("mobile_settings")
    private String mobileSettings;
    @SerializedName("acknowledged_iotp_version")
    private Integer acknowledgedIotpVersion;
    /**
     * Each "since" string goes with the matching allowed flag. The two are set independently, so
     * nothing keeps them consistent.
     */
    @SerializedName("fitness_data_allowed_since")
    private String fitnessDataAllowedSince;
    @SerializedName("geo_data_allowed")
    private Integer geoDataAllowed;
    @SerializedName("geo_data_allowed_since")
    private String geoDataAllowedSince;
    @SerializedName("analytics_allowed")
    private Integer analyticsAllowed;
    @SerializedName("analytics_allowed_since")
    private String analyticsAllowedSince;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setOverallFitness(Integer overallFitness) {
        this.overallFitness = overallFitness;
    }

    public void setDetailedFitness(Integer detailedFitness) {
        this.detailedFitness = detailedFitness;
    }

    public void setSPedelec(Integer sPedelec) {
        this.sPedelec = sPedelec;
    }

    public void setFitnessDataAllowed(Integer fitnessDataAllowed) {
        this.fitnessDataAllowed = fitnessDataAllowed;
    }

    public void setFitnessDataAllowedSince(String fitnessDataAllowedSince) {
        this.fitnessDataAllowedSince = fitnessDataAllowedSince;
    }

    public void setGeoDataAllowed(Integer geoDataAllowed) {
        this.geoDataAllowed = geoDataAllowed;
    }

    public void setGeoDataAllowedSince(String geoDataAllowedSince) {
        this.geoDataAllowedSince = geoDataAllowedSince;
    }

    public void setAnalyticsAllowed(Integer analyticsAllowed) {
        this.analyticsAllowed = analyticsAllowed;
    }

    public void setAnalyticsAllowedSince(String analyticsAllowedSince) {
        this.analyticsAllowedSince = analyticsAllowedSince;
    }

    public void setMobileSettings(String mobileSettings) {
        this.mobileSettings = mobileSettings;
    }

    public void setAcknowledgedIotpVersion(Integer acknowledgedIotpVersion) {
        this.acknowledgedIotpVersion = acknowledgedIotpVersion;
    }
}
