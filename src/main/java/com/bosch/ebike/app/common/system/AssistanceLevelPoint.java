/*
 * Holds one editable point of an assistance curve: x is stepped by 1 inside [0, maxX] and y in
 * steps of 5 inside [0, maxY]. The bounds are fixed per point at construction and are serialized
 * with it by Gson. Each mutator's boolean reports whether it accepted or made the change, and each
 * can-method runs the same bound check without changing anything.
 */
package com.bosch.ebike.app.common.system;

import com.bosch.ebike.app.common.rest.dto.PointDTO;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AssistanceLevelPoint implements Serializable {

    /**
     * The lower bounds are fixed at 0 and, because they are annotated, are written to JSON next to
     * the upper bounds.
     */
    @SerializedName("minValueX")
    private final int minX = 0;

    @SerializedName("minValueY")
    private final int minY = 0;

    @SerializedName("maxValueX")
    private final int maxX;

    @SerializedName("maxValueY")
    private final int maxY;

    @SerializedName("pointX")
    private int x;

    @SerializedName("pointY")
    private int y;

    public static AssistanceLevelPoint create(PointDTO point, int maxX, int maxY) {
        return new AssistanceLevelPoint(point, maxX, maxY);
    }

    /**
     * Copies the DTO coordinates without range checks; only the setters and step methods enforce
     * the bounds.
     */
    public AssistanceLevelPoint(PointDTO point, int maxX, int maxY) {
        this.x = point.getX();
        this.y = point.getY();
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public boolean setX(int x) {
        // An out-of-range x leaves the point unchanged, while an in-range x returns true even when
        // it equals the current value.
        if (x > this.maxX || x < this.minX) {
            return false;
        }
        this.x = x;
        return true;
    }

    // y is kept on multiples of 5 within [minY, maxY]
    public boolean setY(int y) {
        int oldY = this.y;
        // Integer division truncates before rounding, so y = 14 gives 14 / 5 = 2 and stores 10;
        // the clamp then limits it, e.g. 30 with maxY 23 stores 23.
        this.y = ((int) Math.round(y / 5)) * 5;
        this.y = Math.max(Math.min(this.y, this.maxY), this.minY);
        return this.y != oldY;
    }

    public boolean increaseX() {
        if (this.x >= this.maxX) {
            return false;
        }
        this.x++;
        return true;
    }

    public boolean canIncreaseX() {
        if (this.x >= this.maxX) {
            return false;
        }
        return true;
    }

    public boolean decreaseX() {
        if (this.x <= this.minX) {
            return false;
        }
        this.x--;
        return true;
    }

    public boolean canDecreaseX() {
        if (this.x <= this.minX) {
            return false;
        }
        return true;
    }

    public boolean increaseY() {
        if (this.y >= this.maxY) {
            return false;
        }
        // A full step is snapped down onto a multiple of 5, so y = 12 becomes 17 and then 15. If
        // the step would pass maxY, y is set to maxY instead, e.g. 20 with maxY 23 gives 23.
        if (this.y + 5 <= this.maxY) {
            this.y += 5;
            this.y += -(this.y % 5);
        } else {
            this.y = this.maxY;
        }
        return true;
    }

    public boolean canIncreaseY() {
        if (this.y >= this.maxY) {
            return false;
        }
        return true;
    }

    public boolean decreaseY() {
        if (this.y <= this.minY) {
            return false;
        }
        // This mirrors increaseY but snaps upward: y = 23 becomes 18 and then 20, and within 5 of
        // 0 y goes straight to 0.
        if (this.y - 5 >= this.minY) {
            this.y -= 5;
            int val = this.y % 5;
            if (val != 0) {
                this.y += 5 - val;
            }
        } else {
            this.y = this.minY;
        }
        return true;
    }

    public boolean canDecreaseY() {
        if (this.y <= this.minY) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AssistanceLevelPoint{x=" + this.x + ", y=" + this.y + "}";
    }
}
