/*
 * Holds the list of Route places passed in at construction, and getPlaces returns that same list
 * reference.
 */
package com.bosch.ebike.app.common.locations.geocoding;

import com.bosch.ebike.app.common.locations.Route;

import java.util.List;

public class PlaceList {
    private final List<Route> places;

    public PlaceList(final List<Route> places) {
        this.places = places;
    }

    public List<Route> getPlaces() {
        return places;
    }
}
