package com.bosch.ebike.app.nyon.sync.payload.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload model for one custom assistance level, filled by BikeSettingsJsonMapper from a stored
 * AssistanceLevel record. The max torque and the five points are Strings copied unchanged, so
 * their format is whatever the store holds. Level is a primitive int and is serialized as 0 when
 * never set, while a default Gson omits null String values.
 */
public class CustomAssistanceLevel {

    @SerializedName("max_torque")
    @Expose
    private String maxTorque;

    @SerializedName("point1")
    @Expose
    private String point1;

    @SerializedName("point2")
    @Expose
    private String point2;

    @SerializedName("point3")
    @Expose
    private String point3;

    @SerializedName("point4")
    @Expose
    private String point4;

    @SerializedName("point5")
    @Expose
    private String point5;

    @Expose
    @SerializedName("level")
    private int level;


    public void setMaxTorque(String maxTorque) {
        this.maxTorque = maxTorque;
    }

    public void setPoint1(String point1) {
        this.point1 = point1;
    }

    public void setPoint2(String point2) {
        this.point2 = point2;
    }

    public void setPoint3(String point3) {
        this.point3 = point3;
    }

    public void setPoint4(String point4) {
        this.point4 = point4;
    }

    public void setPoint5(String point5) {
        this.point5 = point5;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
