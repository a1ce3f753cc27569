package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payload model for one favorite screen. The Java field screenFields is written under the JSON key
 * fields, and layout and type are Strings copied from the stored record. Active is a primitive
 * int, so it is always serialized, as 0 if unset.
 */
public class FavoriteScreen {

    @SerializedName("fields")
    @Expose
    private List<String> screenFields;

    @SerializedName("layout")
    @Expose
    private String layout;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("active")
    @Expose
    private int active;

    public void setScreenFields(List<String> screenFields) {
        this.screenFields = screenFields;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
