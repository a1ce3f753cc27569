/*
 * Receives one custom assistance level from JSON: a level number, a maximum torque and five point
 * values. BikeProfileDTO holds a list of these. Gson fills the fields and the getters only read
 * them.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Container clas for the custom assistance level json object.
 */
public class CustomAssistanceLevelDTO {

    @SerializedName(value = "max_torque")
    @Expose
    private String maxTorque;

    /**
     * point1 to point5 and maxTorque arrive as strings, and callers must parse them. An absent key
     * gives null.
     */
    @SerializedName(value = "point1")
    @Expose
    private String point1;

    @SerializedName(value = "point2")
    @Expose
    private String point2;

    @SerializedName(value = "point3")
    @Expose
    private String point3;

    @SerializedName(value = "point4")
    @Expose
    private String point4;

    @SerializedName(value = "point5")
    @Expose
    private String point5;

    /**
     * level is a primitive int, so a missing key reads as 0, the same as an explicit level 0.
     */
    @SerializedName(value = "level")
    @Expose
    private int level;

    public String getMaxTorque() {
        return maxTorque;
    }

    public String getPoint1() {
        return point1;
    }

    public String getPoint2() {
        return point2;
    }

    public String getPoint3() {
        return point3;
    }

    public String getPoint4() {
        return point4;
    }

    public String getPoint5() {
        return point5;
    }

    public int getLevel() {
        return level;
    }
}
