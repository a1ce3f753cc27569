/*
 * Wraps one Route2 as a location payload and returns it unchanged through getLocation.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.locations.Route2;

/**
 * Model class holding a location.
 */
public class LocationHolder {
    private Route2 location;

    public LocationHolder(Route2 location) {
        this.location = location;
    }

    public Route2 getLocation() {
        return location;
    }
}
