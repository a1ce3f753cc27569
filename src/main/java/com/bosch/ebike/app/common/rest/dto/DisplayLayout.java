/*
 * Describes a display layout: a list of field names, a layout string, a type string and an active
 * flag stored as an integer to match the JSON.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DisplayLayout {

    @SerializedName(value = "fields")
    @Expose
    private List<String> fields;

    @SerializedName(value = "layout")
    @Expose
    private String layout;

    @SerializedName(value = "type")
    @Expose
    private String type;

    @SerializedName(value = "active")
    @Expose
    private int active;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getActive() {
        return active;
    }

    /**
     * Any non-zero value counts as active. A payload value of 2 gives true here, while getActive
     * keeps returning 2 until setActive rewrites the field as 1 or 0.
     */
    public boolean isActive() {
        return active != 0;
    }

    public void setActive(boolean active) {
        this.active = (active ? 1 : 0);
    }
}
