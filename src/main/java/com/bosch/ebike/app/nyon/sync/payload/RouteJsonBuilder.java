/*
 * Builds the sync JSON for one stored route, looked up by id in the repository. The route's
 * metadata is copied as flat properties, its start and destination become nested point objects,
 * and its GPX track becomes an array of coordinate objects. Both point shapes come from the two
 * private helpers at the end. A missing route yields null rather than an empty object.
 */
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

    /**
     * Only read from, to fetch the route by id; this builder keeps no other state between calls.
     */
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
    public com.google.gson.JsonObject getRouteJson(String routeId) {

        Route2 route = repository.getRoute(routeId);
        // Callers must handle null, since no partial object is produced for an unknown id.
        if (route == null) {
            return null;
        }

        com.google.gson.JsonObject routeEntry = new com.google.gson.JsonObject();
        routeEntry.addProperty("id", route.getId());
        routeEntry.addProperty("name", route.getName());
        routeEntry.addProperty("distance", route.getDistance());
        // The route must have a routing profile, because name() is called on it without a null
        // check.
        routeEntry.addProperty("routing_profile", route.getRoutingProfile().name());
        routeEntry.addProperty("routable", route.getRoutable());
        routeEntry.addProperty("created_on", route.getCreatedOn());
        routeEntry.addProperty("created_at", route.getCreatedAt());

        RouteType routeType = route.getType();

        // When the type is null the "type" key is left out entirely rather than written as JSON
        // null.
        if (routeType != null) {
            routeEntry.addProperty("type", routeType.toString());
        }

        routeEntry.addProperty("last_modified_at", route.getLastModified());

        com.google.gson.JsonObject startPointEntry = buildPointJson(route.getStartId(), route.getStartName(),
                route.getStartLatitude(), route.getStartLongitude());
        routeEntry.add("start", startPointEntry);

        com.google.gson.JsonObject destinationPointEntry = buildPointJson(route.getDestinationId(), route.getDestinationName(),
                route.getDestinationLatitude(), route.getDestinationLongitude());
        routeEntry.add("destination", destinationPointEntry);

        List<GpxPoint> allGpxPoints = route.getGpxPoints();

        // A null GPX list leaves out the "gpx_points" key, while an empty list still sends an
        // empty array.
        if (allGpxPoints != null) {

            com.google.gson.JsonArray gpxPointsArray = new com.google.gson.JsonArray();
            for (GpxPoint next : allGpxPoints) {

                com.google.gson.JsonObject gpxPointEntry = buildGpxPointJson(next);

                gpxPointsArray.add(gpxPointEntry);

            }
            routeEntry.add("gpx_points", gpxPointsArray);
        }
        return routeEntry;
    }

    /**
     * Start and destination share this four-field shape of id, name, latitude and longitude.
     */
    private com.google.gson.JsonObject buildPointJson(long id, String name, double latitude, double longitude) {
        com.google.gson.JsonObject point = new com.google.gson.JsonObject();
        point.addProperty("id", id);
        point.addProperty("name", name);
        point.addProperty("latitude", latitude);
        point.addProperty("longitude", longitude);
        return point;
    }

    /**
     * GPX points carry altitude, latitude and longitude only, with no id or name.
     */
    private com.google.gson.JsonObject buildGpxPointJson(GpxPoint gpxPoint) {
        com.google.gson.JsonObject gpxPointEntry = new com.google.gson.JsonObject();
        gpxPointEntry.addProperty("altitude", gpxPoint.getAltitude());
        gpxPointEntry.addProperty("latitude", gpxPoint.getLatitude());
        gpxPointEntry.addProperty("longitude", gpxPoint.getLongitude());
        return gpxPointEntry;
    }

}
