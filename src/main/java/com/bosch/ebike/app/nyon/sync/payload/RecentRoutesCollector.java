package com.bosch.ebike.app.nyon.sync.payload;

import android.content.Context;

import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.Route2.RouteType;
import com.bosch.ebike.app.common.locations.RoutePoint;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.util.List;

/**
 * Reads all recent routes and prepares the JSON that is sent to the sync endpoint.
 *
 */
public class RecentRoutesCollector {

    private Persister repository;

    private Context context;

    public RecentRoutesCollector(Context context, Persister repository) {
        this.context = context;
        this.repository = repository;
    }

    /**
     * Gets the last sync time of the routes stored locally.
     *
     * @return the last sync time of the routes
     */
    public long getLastTripTime() {
        return PreferenceStorage.getRouteItemsLastSyncTime(context);
    }

    /**
     * Returns the JSON object representation of a point with coordinates and identification.
     *
     * @param id        identification of the point
     * @param name      name of the point
     * @param latitude  latitude of the point
     * @param longitude longitude of the point
     * @return the JSON object representation of a point with coordinates and identification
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
     * Returns the JSON array-like representations of the routes, ready to be sent via the sync payload.
     *
     * @return the JSON array-like representation of the routes
     */
    public com.google.gson.JsonArray getRecentRoutesJson() {
        // Only the first 50 routes, in repository order, are sent.
        List<Route2> routesList = repository.getAllRoutes();
        // At most 50 routes are sent
        int numberOfRoutes = Math.min(routesList.size(), 50);
        routesList = routesList.subList(0, numberOfRoutes);

        com.google.gson.JsonArray routesArray = new com.google.gson.JsonArray();

        for (Route2 next : routesList) {

            com.google.gson.JsonObject routeEntry = new com.google.gson.JsonObject();
            routeEntry.addProperty("id", next.getId());
            routeEntry.addProperty("name", next.getName());
            routeEntry.addProperty("distance", next.getDistance());
            // Throws if a route has no routing profile.
            routeEntry.addProperty("routing_profile", next.getRoutingProfile().name());
            routeEntry.addProperty("created_on", next.getCreatedOn());
            routeEntry.addProperty("created_at", next.getCreatedAt());

            // "type" is included only when the route has one.
            RouteType routeType = next.getType();

            if (routeType != null) {
                routeEntry.addProperty("type", routeType.toString());
            }

            routeEntry.addProperty("routable", next.getRoutable());
            routeEntry.addProperty("last_modified_at", next.getLastModified());

            com.google.gson.JsonObject startPointEntry = buildPointJson(next.getStartId(), next.getStartName(),
                    next.getStartLatitude(), next.getStartLongitude());
            routeEntry.add("start", startPointEntry);

            com.google.gson.JsonObject destinationPointEntry = buildPointJson(next.getDestinationId(), next.getDestinationName(),
                    next.getDestinationLatitude(), next.getDestinationLongitude());
            routeEntry.add("destination", destinationPointEntry);

            // Via points are optional; null leaves out "intermediate_destinations", while an empty
            // list gives an empty array.
            List<RoutePoint> intermediateDestinations = next.getViaPoints();

            if (intermediateDestinations != null) {
                com.google.gson.JsonArray intermediateDestinationsArray = new com.google.gson.JsonArray();

                for (RoutePoint destination : intermediateDestinations) {
                    com.google.gson.JsonObject point = buildPointJson(destination.getId(), destination.getName(),
                            destination.getLatitude(), destination.getLongitude());
                    intermediateDestinationsArray.add(point);
                }

                routeEntry.add("intermediate_destinations", intermediateDestinationsArray);

            }

            routesArray.add(routeEntry);
        }
        return routesArray;
    }

}
