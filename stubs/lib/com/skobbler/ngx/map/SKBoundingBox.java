// Stand-in for the Skobbler map SDK's SKBoundingBox (not served by any registry): the area between two corner coordinates.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKBoundingBox {
    private final SKCoordinate topLeft;
    private final SKCoordinate bottomRight;

    public SKBoundingBox(SKCoordinate topLeft, SKCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public SKCoordinate getTopLeft() {
        return topLeft;
    }

    public SKCoordinate getBottomRight() {
        return bottomRight;
    }
}
