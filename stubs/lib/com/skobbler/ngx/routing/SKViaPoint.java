// Stand-in for the Skobbler map SDK's SKViaPoint (not served by any registry): a point a route passes through.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

public class SKViaPoint {
    private final int uniqueId;
    private final SKCoordinate position;

    public SKViaPoint(int uniqueId, SKCoordinate position) {
        this.uniqueId = uniqueId;
        this.position = position;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public SKCoordinate getPosition() {
        return position;
    }
}
