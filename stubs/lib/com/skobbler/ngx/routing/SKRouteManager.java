// Stand-in for the Skobbler map SDK's SKRouteManager (not served by any registry): it has no road network, so each route the settings ask for (the main mode, then each alternative) runs from the start through the via points to the destination; its length is the sum of the great-circle distances along those points and its time that length at one constant cycling speed. Results are reported on the main looper.
package com.skobbler.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();
    /** The one speed the stand-in rides every route at: 18 km/h, in metres per second. */
    private static final double CYCLING_SPEED_MPS = 5.0;
    private static final double EARTH_RADIUS_M = 6371000.0;

    private SKRouteListener routeListener;
    private final Map<Integer, List<SKExtendedRoutePosition>> extendedPoints = new HashMap<>();
    private int currentRouteId = -1;
    private int lastRouteId;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    /**
     * online is ignored; no road network is used either way.
     */
    public void calculateRoute(SKRouteSettings settings, boolean online) {
        final SKRouteListener listener = routeListener;
        SKRouteListener.SKRoutingErrorCode error = null;
        if (settings.getStartCoordinate() == null) {
            error = SKRouteListener.SKRoutingErrorCode.INVALID_START;
        } else if (settings.getDestinationCoordinate() == null) {
            error = SKRouteListener.SKRoutingErrorCode.INVALID_DESTINATION;
        }
        final List<SKRouteInfo> routes = new ArrayList<>();
        if (error == null) {
            List<SKCoordinate> stops = new ArrayList<>();
            stops.add(settings.getStartCoordinate());
            for (SKViaPoint viaPoint : settings.getViaPoints()) {
                stops.add(viaPoint.getPosition());
            }
            stops.add(settings.getDestinationCoordinate());
            List<SKExtendedRoutePosition> points = new ArrayList<>();
            double distance = 0;
            for (int i = 0; i < stops.size(); i++) {
                // Elevation is always 0 here.
                points.add(new SKExtendedRoutePosition(stops.get(i), 0));
                if (i > 0) {
                    distance += greatCircleMeters(stops.get(i - 1), stops.get(i));
                }
            }
            List<SKRouteSettings.SKRouteMode> modes = new ArrayList<>();
            modes.add(settings.getRouteMode());
            for (SKRouteAlternativeSettings alternative : settings.getAlternativeRouteModes()) {
                modes.add(alternative.getRouteMode());
            }
            for (SKRouteSettings.SKRouteMode mode : modes.subList(0, Math.min(modes.size(), settings.getMaximumReturnedRoutes()))) {
                extendedPoints.put(++lastRouteId, points);
                routes.add(new SKRouteInfo(lastRouteId, (int) Math.round(distance),
                        (int) Math.round(distance / CYCLING_SPEED_MPS), mode));
            }
        }
        final SKRouteListener.SKRoutingErrorCode failure = error;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failure != null) {
                        listener.onRouteCalculationFailed(failure);
                    }
                    for (SKRouteInfo route : routes) {
                        listener.onRouteCalculationCompleted(route);
                    }
                    listener.onAllRoutesCompleted();
                }
            });
        }
    }

    /** Haversine distance between two coordinates on a sphere of the earth's mean radius. */
    private static double greatCircleMeters(SKCoordinate from, SKCoordinate to) {
        double dLatitude = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLongitude = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.cos(Math.toRadians(from.getLatitude()))
                * Math.cos(Math.toRadians(to.getLatitude())) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Points of a calculated route; empty for an unknown id. */
    public List<SKExtendedRoutePosition> getExtendedRoutePointsForRouteByUniqueId(int routeId) {
        List<SKExtendedRoutePosition> points = extendedPoints.get(routeId);
        return points != null ? points : new ArrayList<SKExtendedRoutePosition>();
    }

    public void setCurrentRouteByUniqueId(int routeId) {
        if (extendedPoints.containsKey(routeId)) {
            currentRouteId = routeId;
        }
    }

    public void zoomMapToCurrentRoute(int padding) {
        // nothing is rendered, so there is no camera to move
    }

    public void clearCurrentRoute() {
        currentRouteId = -1;
    }
}
