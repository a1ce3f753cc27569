/*
 * Address read from JSON by Gson, each field taken from the key named in its @SerializedName.
 * There are no setters, so the getters return whatever parsing filled in, or null for keys that
 * were absent. Only created_at is converted, from text to a long.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.bosch.ebike.app.common.util.AppLog;
import com.google.gson.annotations.SerializedName;

public class Address2 {

    private static final String logTag = "a";

    @SerializedName("street")
    private String street;

    @SerializedName("number")
    private String number;

    @SerializedName("city")
    private String city;

    @SerializedName("state")
    private String state;

    @SerializedName("country")
    private String country;

    @SerializedName("zip")
    private String zip;

    @SerializedName("name")
    private String name;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("location")
    private LatLng2 location;

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getZip() {
        return zip;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses created_at as a decimal long. A null value gives 0 without logging, and text that is
     * not a whole number gives 0 and is logged with the exception. Example: "1500" returns 1500,
     * while "15.5" returns 0.
     */
    public long getCreatedAt() {
        long createdAtMillis = 0;
        if (createdAt != null) {
            try {
                createdAtMillis = Long.parseLong(createdAt);
            } catch (NumberFormatException e) {
                AppLog.error(logTag, "NumberFormatException createdAt: " + createdAt, e);
            }
        }
        return createdAtMillis;
    }

    public LatLng2 getLocation() {
        return location;
    }
}
