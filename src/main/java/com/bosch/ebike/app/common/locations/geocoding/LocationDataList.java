/*
 * Holds the list of Route2 items passed in at construction, and getItems returns that same list
 * reference.
 */
package com.bosch.ebike.app.common.locations.geocoding;

import com.bosch.ebike.app.common.locations.Route2;

import java.util.List;

public class LocationDataList {
    private final List<Route2> items;

    public LocationDataList(final List<Route2> items) {
        this.items = items;
    }

    public List<Route2> getItems() {
        return items;
    }
}
