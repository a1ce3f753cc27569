// Stand-in for the Skobbler map SDK's SKRouteInfo (not served by any registry): a calculated route's id, length (m), time (s) and mode.
package com.skobbler.ngx.routing;

public class SKRouteInfo {
    private final int routeID;
    private final int distance;
    private final int estimatedTime;
    private final SKRouteSettings.SKRouteMode mode;

    public SKRouteInfo(int routeID, int distance, int estimatedTime, SKRouteSettings.SKRouteMode mode) {
        this.routeID = routeID;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
        this.mode = mode;
    }

    public int getRouteID() {
        return routeID;
    }

    public int getDistance() {
        return distance;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    public SKRouteSettings.SKRouteMode getMode() {
        return mode;
    }
}
