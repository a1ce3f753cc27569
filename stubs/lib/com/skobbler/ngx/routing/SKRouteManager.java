// Stand-in for the Skobbler map SDK's SKRouteManager (not served by any registry): the stand-in has no routing engine, so every calculation is reported as failed on the main looper.
package com.skobbler.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();

    private SKRouteListener routeListener;
    private final Map<Integer, List<SKExtendedRoutePosition>> extendedPoints = new HashMap<>();
    private int currentRouteId = -1;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void calculateRoute(SKRouteSettings settings, boolean online) {
        final SKRouteListener listener = routeListener;
        final SKRouteListener.SKRoutingErrorCode error;
        if (settings.getStartCoordinate() == null) {
            error = SKRouteListener.SKRoutingErrorCode.INVALID_START;
        } else if (settings.getDestinationCoordinate() == null) {
            error = SKRouteListener.SKRoutingErrorCode.INVALID_DESTINATION;
        } else {
            error = SKRouteListener.SKRoutingErrorCode.ROUTE_CANNOT_BE_CALCULATED;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onRouteCalculationFailed(error);
                    listener.onAllRoutesCompleted();
                }
            });
        }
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
