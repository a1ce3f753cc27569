/*
 * Request body for changing a user's profile: callers set only the fields they want to change, and
 * Gson serializes the object. Fields left unset stay null, and under Gson's default null handling
 * they are left out, so the body carries only the changes. The Boolean consent setters store bytes
 * 1 or 0, the form UserProfile reads back. A list of attribute names can be sent under
 * unset_attributes.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent the fields of an user that can be updated.
 */
public class UserProfileUpdate {
    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    /**
     * Addresses, picture, twitter, facebook, units and the format fields have no setter here, so
     * from Java they stay null and, under default null handling, never appear in the body.
     */
    @Expose
    @SerializedName("home_address")
    private Address2 homeAddress;

    @Expose
    @SerializedName("work_address")
    private Address2 workAddress;

    @Expose
    @SerializedName("date_of_birth")
    private String dateOfBirth;

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("height")
    private Double height;

    @Expose
    @SerializedName("twitter")
    private String twitter;

    @Expose
    @SerializedName("facebook")
    private String facebook;

    @Expose
    @SerializedName("picture")
    private String picture;

    @Expose
    @SerializedName("weight")
    private Double weight;

    @Expose
    @SerializedName("activity_level")
    private Integer activityLevel;

    @Expose
    @SerializedName("language")
    private String language;

    @Expose
    @SerializedName("language_confirmed")
    private Integer languageConfirmed;

    @Expose
    @SerializedName("units")
    private String units;

    @Expose
    @SerializedName("time_format")
    private String timeFormat;

    @Expose
    @SerializedName("date_format")
    private String dateFormat;

    /**
     * Byte rather than Boolean, so the JSON carries 1 or 0 for each consent flag.
     */
    @Expose
    @SerializedName("analytics_allowed")
    private Byte analyticsAllowed;

    @Expose
    @SerializedName("analytics_allowed_since")
    private String analyticsAllowedSince;

    @Expose
    @SerializedName("fitness_data_allowed")
    private Byte fitnessDataAllowed;

    @Expose
    @SerializedName("fitness_data_allowed_since")
    private String fitnessDataAllowedSince;

    @Expose
    @SerializedName("geo_data_allowed")
    private Byte geoDataAllowed;

    @Expose
    @SerializedName("geo_data_allowed_since")
    private String geoDataAllowedSince;

    @Expose
    @SerializedName("newsletter_allowed")
    private Byte newsletterAllowed;

    @Expose
    @SerializedName("acknowledged_iotp_version")
    private Integer acknowledgedIotpVersion;

    /**
     * Starts null, so no unset_attributes key is written until setUnsetAttributes supplies a list.
     */
    @Expose
    @SerializedName("unset_attributes")
    private List<String> unsetAttributes = null;

    /**
     * Passing null makes first_name absent from the JSON, the same as never calling this setter.
     */
    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setGender(final String gender) {
        this.gender = gender;
    }

    public void setDateOfBirth(final String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setHeight(final Double height) {
        this.height = height;
    }

    public void setWeight(final Double weight) {
        this.weight = weight;
    }

    public void setActivityLevel(final Integer activityLevel) {
        this.activityLevel = activityLevel;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public void setLanguageConfirmed(final Integer languageConfirmed) {
        this.languageConfirmed = languageConfirmed;
    }

    public void setAnalyticsAllowed(final Boolean analyticsAllowed) {
        // True gives 1 and false gives 0; the argument must be non-null, since the conditional
        // unboxes it.
        this.analyticsAllowed = analyticsAllowed ? (byte) 1 : (byte) 0;
    }

    public void setAnalyticsAllowedSince(final String analyticsAllowedSince) {
        this.analyticsAllowedSince = analyticsAllowedSince;
    }

    public void setFitnessDataAllowed(final Boolean fitnessDataAllowed) {
        // Same mapping as the analytics flag: true to 1, false to 0, and the argument must be
        // non-null.
        this.fitnessDataAllowed = fitnessDataAllowed ? (byte) 1 : (byte) 0;
    }

    public void setFitnessDataAllowedSince(final String fitnessDataAllowedSince) {
        this.fitnessDataAllowedSince = fitnessDataAllowedSince;
    }

    public void setGeoDataAllowed(final Boolean geoDataAllowed) {
        // True to 1, false to 0; a non-null argument is required for the unboxing.
        this.geoDataAllowed = geoDataAllowed ? (byte) 1 : (byte) 0;
    }

    public void setGeoDataAllowedSince(final String geoDataAllowedSince) {
        this.geoDataAllowedSince = geoDataAllowedSince;
    }

    public void setNewsletterAllowed(final Boolean newsletterAllowed) {
        // True to 1, false to 0; a non-null argument is required for the unboxing.
        this.newsletterAllowed = newsletterAllowed ? (byte) 1 : (byte) 0;
    }

    public void setAcknowledgedIotpVersion(final Integer acknowledgedIotpVersion) {
        this.acknowledgedIotpVersion = acknowledgedIotpVersion;
    }

    public void setUnsetAttributes(final List<String> unsetAttributes) {
        // Stores the caller's list reference, so edits to that list before serialization change
        // the body that is sent.
        this.unsetAttributes = unsetAttributes;
    }
}
