// Stand-in for the Skobbler map SDK's SKExtendedRoutePosition (not served by any registry): a route point with its elevation in metres.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

public class SKExtendedRoutePosition {
    private final SKCoordinate coordinate;
    private final int elevation;

    public SKExtendedRoutePosition(SKCoordinate coordinate, int elevation) {
        this.coordinate = coordinate;
        this.elevation = elevation;
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public int getElevation() {
        return elevation;
    }
}
