// Stand-in for the Skobbler map SDK's SKRouteSettings (not served by any registry): what a route calculation is asked for.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the start, destination, via points, modes and route cap that SKRouteManager reads;
 * routeExposed and requestExtendedPoints are stored but never read, so unlike the SDK no route is
 * shown on the map and extended points are kept for every route regardless.
 */
public class SKRouteSettings {
    public enum SKRouteMode {
        BICYCLE_FASTEST, BICYCLE_QUIETEST, BICYCLE_SHORTEST,
        BICYCLE_FAST_45_KMPH, BICYCLE_QUIET_45_KMPH, BICYCLE_SHORT_45_KMPH
    }

    private SKCoordinate startCoordinate;
    private SKCoordinate destinationCoordinate;
    private boolean routeExposed;
    private boolean requestExtendedPoints;
    private List<SKViaPoint> viaPoints = new ArrayList<>();
    private int maximumReturnedRoutes = 1;
    private SKRouteMode routeMode = SKRouteMode.BICYCLE_FASTEST;
    private List<SKRouteAlternativeSettings> alternativeRouteModes = new ArrayList<>();

    public void setStartCoordinate(SKCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public SKCoordinate getStartCoordinate() {
        return startCoordinate;
    }

    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    public SKCoordinate getDestinationCoordinate() {
        return destinationCoordinate;
    }

    public void setRouteExposed(boolean routeExposed) {
        this.routeExposed = routeExposed;
    }

    public void setRequestExtendedPoints(boolean requestExtendedPoints) {
        this.requestExtendedPoints = requestExtendedPoints;
    }

    public void setViaPoints(List<SKViaPoint> viaPoints) {
        this.viaPoints = viaPoints;
    }

    public List<SKViaPoint> getViaPoints() {
        return viaPoints;
    }

    public void setMaximumReturnedRoutes(int maximumReturnedRoutes) {
        this.maximumReturnedRoutes = maximumReturnedRoutes;
    }

    public int getMaximumReturnedRoutes() {
        return maximumReturnedRoutes;
    }

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public SKRouteMode getRouteMode() {
        return routeMode;
    }

    public void setAlternativeRouteModes(List<SKRouteAlternativeSettings> alternativeRouteModes) {
        this.alternativeRouteModes = alternativeRouteModes;
    }

    public List<SKRouteAlternativeSettings> getAlternativeRouteModes() {
        return alternativeRouteModes;
    }
}
