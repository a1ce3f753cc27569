package com.bosch.ebike.app.nyon.sync.payload;

import android.content.Context;

import com.bosch.ebike.app.common.locations.Route;
import com.bosch.ebike.app.common.persistence.Persister;
import com.bosch.ebike.app.common.util.PreferenceStorage;

import java.util.List;

/**
 * Reads the stored destinations and prepares the JSON that is sent to the sync
 * endpoint.
 *
 */
public class LocationsCollector {

    private Persister repository;

    private Context context;

    public LocationsCollector(Context context, Persister repository) {
        this.context = context;
        this.repository = repository;
    }

    /**
     * Gets the last sync time of the destinations stored locally.
     *
     * @return the last sync time of the destinations
     */
    public long getLastSyncTime() {
        // Read from preferences; no lookup in the repository is involved.
        return PreferenceStorage.getDestinationItemsLastSyncTime(context);
    }

    /**
     * Returns the JSON array-like representations of at most 50 destinations, ready to be sent via the sync payload.
     *
     * @return the JSON array-like representation of the destinations
     */
    public com.google.gson.JsonArray getLocationsJson() {
        // The flag passed to getDestinations is false.
        List<Route> destinations = repository.getDestinations(false);

        // At most 50 destinations are sent; subList shares the underlying list rather than copying
        // it.
        int numberOfDestinations = Math.min(destinations.size(), 50);
        destinations = destinations.subList(0, numberOfDestinations);

        com.google.gson.JsonArray jsonArray = new com.google.gson.JsonArray();

        for (Route next : destinations) {

            // Coordinates are nested under "location" and not placed flat on the destination.
            com.google.gson.JsonObject location = new com.google.gson.JsonObject();
            location.addProperty("longitude", next.getLongitude());
            location.addProperty("latitude", next.getLatitude());

            com.google.gson.JsonObject destination = new com.google.gson.JsonObject();
            destination.addProperty("id", next.getId());
            destination.addProperty("name", next.getName());
            destination.addProperty("created_on", next.getCreatedOn());
            destination.addProperty("type", next.getType());
            destination.addProperty("city", next.getCity());
            destination.addProperty("street", next.getStreet());
            // Both timestamps are sent as strings, unlike the numeric ones in the route payloads.
            destination.addProperty("created_at", Long.toString(next.getCreatedAt()));
            destination.addProperty("last_modified_at", Long.toString(next.getLastModified()));
            destination.add("location", location);

            jsonArray.add(destination);
        }
        return jsonArray;
    }

}
