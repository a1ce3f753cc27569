/*
 * Read model of a user's profile as returned by the backend, covering identity, addresses, body
 * data, locale and format preferences, fitness values and consent flags. Most getters return the
 * parsed value unchanged. The four consent getters turn the stored byte into a Boolean. No field
 * carries @Expose, so a Gson instance that keeps only exposed fields would leave all of them null.
 * UserProfileUpdate writes the same consent keys as bytes 1 or 0.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent the fields of an user.
 */
public class UserProfile {

    /**
     * Every field is a reference or boxed type, so each key missing from the JSON leaves its field
     * null.
     */
    @SerializedName("user_id")
    private String userId;

    @SerializedName("email")
    private String email;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("home_address")
    private Address2 homeAddress;

    @SerializedName("work_address")
    private Address2 workAddress;

    @SerializedName("date_of_birth")
    private String dateOfBirth;

    @SerializedName("gender")
    private String gender;

    @SerializedName("height")
    private Double height;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("facebook")
    private String facebook;

    @SerializedName("picture")
    private String picture;

    @SerializedName("weight")
    private Double weight;

    @SerializedName("activity_level")
    private Integer activityLevel;

    @SerializedName("language")
    private String language;

    @SerializedName("language_confirmed")
    private Integer languageConfirmed;

    @SerializedName("units")
    private String units;

    @SerializedName("time_format")
    private String timeFormat;

    @SerializedName("date_format")
    private String dateFormat;

    @SerializedName("overall_fitness")
    private Integer overallFitness;

    @SerializedName("detailed_fitness")
    private Integer detailedFitness;

    /**
     * Kept as the parsed Integer; unlike the byte consent fields, no getter converts it to a
     * Boolean.
     */
    @SerializedName("s_pedelec")
    private Integer sPedelec;

    /**
     * Consent flags arrive as numbers and are stored as bytes; their getters turn them into
     * Booleans.
     */
    @SerializedName("fitness_data_allowed")
    private Byte fitnessDataAllowed;

    /**
     * The since values stay raw strings; nothing here parses them.
     */
    @SerializedName("fitness_data_allowed_since")
    private String fitnessDataAllowedSince;

    @SerializedName("newsletter_allowed")
    private Byte newsletterAllowed;

    @SerializedName("geo_data_allowed")
    private Byte geoDataAllowed;

    @SerializedName("geo_data_allowed_since")
    private String geoDataAllowedSince;

    @SerializedName("analytics_allowed")
    private Byte analyticsAllowed;

    @SerializedName("analytics_allowed_since")
    private String analyticsAllowedSince;

    /**
     * Null when the key is absent from the JSON.
     */
    @SerializedName("acknowledged_iotp_version")
    private Integer acknowledgedIotpVersion;

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Address2 getHomeAddress() {
        return homeAddress;
    }

    public Address2 getWorkAddress() {
        return workAddress;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public Double getHeight() {
        return height;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getPicture() {
        return picture;
    }

    public Double getWeight() {
        return weight;
    }

    public Integer getActivityLevel() {
        return activityLevel;
    }

    public String getLanguage() {
        return language;
    }

    public int getLanguageConfirmed() {
        return languageConfirmed;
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

    public Integer getOverallFitness() {
        return overallFitness;
    }

    public Integer getDetailedFitness() {
        return detailedFitness;
    }

    public Integer getSPedelec() {
        return sPedelec;
    }

    public Boolean getFitnessDataAllowed() {
        // Null and 0 both give false, and any other value gives true, so 1, 2 and -1 all count as
        // allowed; the result is never null.
        return fitnessDataAllowed != null && fitnessDataAllowed != 0;
    }

    public String getFitnessDataAllowedSince() {
        return fitnessDataAllowedSince;
    }

    public Boolean getNewsletterAllowed() {
        // Same conversion as the fitness flag: null or 0 gives false, anything else true.
        return newsletterAllowed != null && newsletterAllowed != 0;
    }

    public Boolean getGeoDataAllowed() {
        // Null or 0 gives false, any other byte true.
        return geoDataAllowed != null && geoDataAllowed != 0;
    }

    public String getGeoDataAllowedSince() {
        return geoDataAllowedSince;
    }

    public Boolean getAnalyticsAllowed() {
        // Null or 0 gives false, any other byte true.
        return analyticsAllowed != null && analyticsAllowed != 0;
    }

    public String getAnalyticsAllowedSince() {
        return analyticsAllowedSince;
    }

    public Integer getAcknowledgedIotpVersion() {
        return acknowledgedIotpVersion;
    }
}
