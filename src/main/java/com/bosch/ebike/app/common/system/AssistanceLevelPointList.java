/*
 * Wraps the points of one assistance curve and adds rules that depend on a point's position. The x
 * of index 0 never moves, index 4 is treated as the last point with a locked y and an x bounded
 * only by its predecessor, and inner x values stay strictly between their neighbours. Each method
 * applies the list rule first and then delegates to the point, whose own bounds still apply; the
 * can-methods repeat those checks without changing anything.
 */
package com.bosch.ebike.app.common.system;

import com.bosch.ebike.app.common.rest.dto.PointDTO;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssistanceLevelPointList implements Serializable {

    @SerializedName("assistanceLevelPoints")
    private final List<AssistanceLevelPoint> points = new ArrayList();

    public static AssistanceLevelPointList create(List<PointDTO> pointList, int maxX, int maxY) {
        return new AssistanceLevelPointList(pointList, maxX, maxY);
    }

    public AssistanceLevelPointList(List<PointDTO> pointList, int maxX, int maxY) {
        for (PointDTO dto : pointList) {
            this.points.add(AssistanceLevelPoint.create(dto, maxX, maxY));
        }
    }

    public List<AssistanceLevelPoint> getPoints() {
        return this.points;
    }

    // The y value of the last point (index 4) cannot be changed.
    public boolean increaseY(int position) {
        if (4 == position) {
            return false;
        }
        return this.points.get(position).increaseY();
    }

    public boolean canIncreaseY(int position) {
        if (4 == position) {
            return false;
        }
        return this.points.get(position).canIncreaseY();
    }

    public boolean decreaseY(int position) {
        if (4 == position) {
            return false;
        }
        return this.points.get(position).decreaseY();
    }

    public boolean canDecreaseY(int position) {
        if (4 == position) {
            return false;
        }
        return this.points.get(position).canDecreaseY();
    }

    // The x value of the first point is fixed; x values stay strictly ordered.
    public boolean increaseX(int position) {
        if (position > 0 && position < 4) {
            // Requires a gap of at least 2 to the next x so the result stays strictly smaller: x 7
            // with next 9 moves to 8, while x 8 is refused.
            if (this.points.get(position).getX() >= this.points.get(position + 1).getX() - 1) {
                return false;
            }
            return this.points.get(position).increaseX();
        } else if (4 == position) {
            return this.points.get(position).increaseX();
        } else {
            // Position 0 and any index outside 1 to 4 are refused.
            return false;
        }
    }

    public boolean canIncreaseX(int position) {
        if (position > 0 && position < 4) {
            if (this.points.get(position).getX() >= this.points.get(position + 1).getX() - 1) {
                return false;
            }
            return this.points.get(position).canIncreaseX();
        } else if (4 == position) {
            return this.points.get(position).canIncreaseX();
        } else {
            return false;
        }
    }

    public boolean decreaseX(int position) {
        // The position check short-circuits before get(position - 1), so index 0 never reads index
        // -1; x must end strictly above the previous x, e.g. 12 after 10 may drop to 11 but not to
        // 10.
        if (position <= 0 || this.points.get(position).getX() <= this.points.get(position - 1).getX() + 1) {
            return false;
        }
        return this.points.get(position).decreaseX();
    }

    public boolean canDecreaseX(int position) {
        if (position <= 0 || this.points.get(position).getX() <= this.points.get(position - 1).getX() + 1) {
            return false;
        }
        return this.points.get(position).canDecreaseX();
    }

    public boolean setPoint(int pos, int x, int y) {
        boolean resultX;
        boolean changed = false;
        // The x of index 0 is never written, but its y is still passed to setY further down.
        if (pos <= 0) {
            resultX = false;
        } else if (4 == pos) {
            if (x > this.points.get(pos - 1).getX()) {
                resultX = this.points.get(pos).setX(x);
            } else {
                resultX = false;
            }
        } else if (x <= this.points.get(pos - 1).getX() || x >= this.points.get(pos + 1).getX()) {
            resultX = false;
        } else {
            resultX = this.points.get(pos).setX(x);
        }
        // Index 4 keeps its y, and the result is true if either coordinate call reported success.
        boolean resultY = 4 != pos ? this.points.get(pos).setY(y) : false;
        if (resultX || resultY) {
            changed = true;
        }
        return changed;
    }
}
