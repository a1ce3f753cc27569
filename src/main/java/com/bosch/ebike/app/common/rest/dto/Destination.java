/*
 * Describes one stored destination read from JSON: an id, a location, a name and type, an address
 * split into city and street, and creation and modification stamps. Boxed Long fields become null
 * when their key is missing, while the primitive deleted flag falls back to 0.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Destination {
    @SerializedName(value = "id")
    @Expose
    private Long id;

    @SerializedName(value = "location")
    @Expose
    private LatLng2 location;

    @SerializedName(value = "name")
    @Expose
    private String name;

    @SerializedName(value = "type")
    @Expose
    private String type;

    @SerializedName(value = "created_on")
    @Expose
    private String createdOn;

    /**
     * This field and lastModifiedAt are numeric and separate from the string createdOn; nothing
     * here converts between them.
     */
    @SerializedName(value = "created_at")
    @Expose
    private Long createdAt;

    @SerializedName(value = "last_modified_at")
    @Expose
    private Long lastModifiedAt;

    @SerializedName(value = "deleted")
    @Expose
    private int deleted;

    @SerializedName(value = "city")
    @Expose
    private String city;

    @SerializedName(value = "street")
    @Expose
    private String street;

    public Long getId() {
        return id;
    }

    public LatLng2 getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getLastModifiedAt() {
        return lastModifiedAt;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }
}
