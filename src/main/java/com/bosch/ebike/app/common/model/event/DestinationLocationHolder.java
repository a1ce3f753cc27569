package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.locations.Route2;

/**
 * Model class holding a destination location.
 */
public class DestinationLocationHolder {

    private final Route2 location;

    public DestinationLocationHolder(Route2 location) {
        // Holds the destination; no getter exists and null is accepted unchecked.
        this.location = location;
    }
}
