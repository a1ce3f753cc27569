package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Representation of a point. A point consists of two coordinates x and y.
 */
public class PointDTO {

    /**
     * Primitive ints; absent keys give 0.
     */
    @SerializedName(value = "x")
    @Expose
    private int x;

    @SerializedName(value = "y")
    @Expose
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
