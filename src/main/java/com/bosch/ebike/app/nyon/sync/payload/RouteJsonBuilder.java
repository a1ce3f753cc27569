package com.bosch.ebike.app.nyon.sync.payload;

import com.bosch.ebike.app.common.locations.GpxPoint;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.Route2.RouteType;
import com.bosch.ebike.app.common.persistence.Persister;

import java.util.List;

/**
 *  Builds a JSON payload out of a route.
 */
public class RouteJsonBuilder {

    private final Persister repository;

    public RouteJsonBuilder(Persister repository) {
        this.repository = repository;

    }

    /**
     * Returns the JSON object-like representation of a certain route.
     *
     * @param routeId id of the route
     * @return the JSON object-like representation of a certain route, or {@code null} if there is no such route
     */
    public com.google.gson.n getRouteJson(String routeId) {

        // An unknown id returns null and not an empty object, so callers must check for null.
        Route2 route = repository.getRoute(routeId);
        if (route == null) {
            return null;
        }

        com.google.gson.n routeEntry = new com.google.gson.n();
        routeEntry.a("id", route.getId());
        routeEntry.a("name", route.getName());
        routeEntry.a("distance", route.getDistance());
        // getRoutingProfile must not be null here, otherwise name() throws.
        routeEntry.a("routing_profile", route.getRoutingProfile().name());
        routeEntry.a("routable", route.getRoutable());
        routeEntry.a("created_on", route.getCreatedOn());
        routeEntry.a("created_at", route.getCreatedAt());

        RouteType routeType = route.getType();

        // "type" is left out entirely when the route has none.
        if (routeType != null) {
            routeEntry.a("type", routeType.toString());
        }

        routeEntry.a("last_modified_at", route.getLastModified());

        com.google.gson.n startPointEntry = buildPointJson(route.getStartId(), route.getStartName(),
                route.getStartLatitude(), route.getStartLongitude());
        routeEntry.a("start", startPointEntry);

        com.google.gson.n destinationPointEntry = buildPointJson(route.getDestinationId(), route.getDestinationName(),
                route.getDestinationLatitude(), route.getDestinationLongitude());
        routeEntry.a("destination", destinationPointEntry);

        List<GpxPoint> allGpxPoints = route.getGpxPoints();

        // "gpx_points" is left out when the list is null, but an empty list gives an empty array.
        if (allGpxPoints != null) {

            com.google.gson.i gpxPointsArray = new com.google.gson.i();
            for (GpxPoint next : allGpxPoints) {

                com.google.gson.n gpxPointEntry = buildGpxPointJson(next);

                gpxPointsArray.a(gpxPointEntry);

            }
            routeEntry.a("gpx_points", gpxPointsArray);
        }
        return routeEntry;
    }

    /**
     * Same point shape as in RecentRoutesCollector; the two should be kept in step.
     */
    private com.google.gson.n buildPointJson(long id, String name, double latitude, double longitude) {
        com.google.gson.n point = new com.google.gson.n();
        point.a("id", id);
        point.a("name", name);
        point.a("latitude", latitude);
        point.a("longitude", longitude);
        return point;
    }

    private com.google.gson.n buildGpxPointJson(GpxPoint gpxPoint) {
        com.google.gson.n gpxPointEntry = new com.google.gson.n();
        gpxPointEntry.a("altitude", gpxPoint.getAltitude());
        gpxPointEntry.a("latitude", gpxPoint.getLatitude());
        gpxPointEntry.a("longitude", gpxPoint.getLongitude());
        return gpxPointEntry;
    }

}
